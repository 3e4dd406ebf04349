/*
 * Holds mapping options parsed from strings: identityMapForMissing is set only when missing is
 * "identity", and capitalizeFirstLetter only when the string is "true", both in any case.
 */
package siva;

public class MapInfo
{
    public boolean identityMapForMissing = true;
    public String sourceEncoding;
    public boolean capitalizeFirstLetter = false;


    public MapInfo(String missing, String sourceEncoding, String capitalizeFirstLetter)
    {
        identityMapForMissing = missing.toLowerCase().equals("identity");
        this.sourceEncoding   = sourceEncoding;
        this.capitalizeFirstLetter = capitalizeFirstLetter.toLowerCase().equals("true");
    } // end of constructor
}
