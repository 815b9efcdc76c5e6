/*
 * Plain public-field record of three strings: article group, mandatory form and task group.
 */
package businessobjects.MDS.Settings;

public class ArticleGroupForm {
    public String articlegroup;
    public String mandatoryform;
    public String taskgroup;
}
