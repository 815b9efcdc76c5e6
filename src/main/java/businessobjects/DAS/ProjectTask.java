/*
 * Registers project tasks, a DASTask subtype, for sync under the DAS path "project".
 */
package businessobjects.DAS;

import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ProjectTask extends DASTask {

	private static final long serialVersionUID = 4388513664169363209L;
	
	public static String getSyncPath() {
		return "project";
	}
	
	 public static Type getTypeForList() {
	    	return new TypeToken<List<ProjectTask>>(){}.getType(); 
	 }
	 
	 public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
	    return new Utils.UrlBuilder.collectionSystem("DAS");
	 }
	
}
