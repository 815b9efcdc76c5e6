/*
 * Carries one DAS registration with its user, customer and child registrations of many kinds.
 * Hours, materials, states, solutions and comments are final lists that start empty; the other
 * lists may be null until assigned. The SQL and sync hooks all return null, and getForms gives a
 * filtered copy of forms.
 */
package businessobjects.DAS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.User;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Registration.DASStateRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.SLARegistration;
import businessobjects.Registration.SolutionRegistration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DASRegistration extends MASRegistration implements Serializable
{
	private static final long serialVersionUID = -1007709431196059863L;

	public User user;

	public String externalmobileuserid;

	public CustomerRegistration customer;

	public final List<HourRegistration> hours = new ArrayList<HourRegistration>();
	public final List<ArticleRegistration> materials = new ArrayList<ArticleRegistration>();
	public final List<DASStateRegistration> states = new ArrayList<DASStateRegistration>();
	public final List<SolutionRegistration> solutions = new ArrayList<SolutionRegistration>();
	public final List<CommentRegistration> comments = new ArrayList<CommentRegistration>();
	public List<FormsRegistration> forms;

	public List<ActionAnswerRegistration> actionanswers;

	public List<LedoRegistration> ledosolutions;

	public List<ImageRegistration> images;

	public List<ActionStateRegistration> actionstates;

	public List<SLARegistration> slastates;

	public Date comletedtimestamp;

	/**
	 * Returns a new list, so changes to it don't touch forms; every entry not named exactly
	 * "Warehouses" is kept, and null forms give an empty list. Each entry's name must be non-null,
	 * as equals is called on it.
	 */
	public List<FormsRegistration> getForms(){
		List<FormsRegistration> formRegsList = new ArrayList<FormsRegistration>();
		List<FormsRegistration> forms = this.forms;
		if(forms != null){
			for(FormsRegistration formsRegistration : forms){
				if(!formsRegistration.name.equals("Warehouses")){
					formRegsList.add(formsRegistration);
				}
			}
		}
		return formRegsList;
	}

	/**
	 * Like getQuery, bindStatement and getSyncPath below, returns null: no table is defined here.
	 */
	public static String getTable()
	{
		return null;
	}

	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement)
	{
		return null;
	}

	public static String getSyncPath()
	{
		return null;
	}

}
