/*
 * Checks a context against path, comparing the result with outcome.
 */
package siva;

public class TestExistenceInfo
{
    boolean outcome;
    Path path;
    
    boolean satisfiesConstraint(String context)
    {
        return path.compare(context) == outcome;
    }
    
}
