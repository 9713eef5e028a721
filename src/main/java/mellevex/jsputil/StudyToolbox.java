/*
 * A study exists when its folder exists under the DATA repository root.
 */
package mellevex.jsputil;

import mellevex.util.RepositoryHandler;

public class StudyToolbox
{
    public static boolean studyExists(String studyId)
    {
        return RepositoryHandler.getLocation(RepositoryHandler.DATA,studyId)!=null;
    }
}
