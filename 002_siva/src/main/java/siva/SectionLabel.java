/*
 * Holds a section name together with its label as a plain pair.
 */
package siva;

public class SectionLabel
{
    String section,label;
    public SectionLabel(String section,String label)
    {
        this.section=section;
        this.label=label;
    }
}
