/*
 * Lists four style categories, ANY among them.
 */
package siva;

public enum Style {
    MANUSCRIPT_LAYOUT,
    TEXT_STRUCTURE,
    HEADER,
    ANY
};
