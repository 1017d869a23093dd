/*
 * The two kinds of variable, which the handler stores lowercased in the file's "type" field.
 */
package de.ixlevia.fancymenu.customization.variables;

/**
 * A variable holds either one text or a list of texts.
 */
public enum VariableType {
    TEXT,
    LIST
}
