/*
 * Collects everything registered against one task in typed lists, such as materials, hours,
 * solutions, comments, images, forms, action answers and states, ledo solutions and SLA states,
 * plus single customer, cause and costs-charged-to entries. The list fields are public and can end
 * up null, so each getter recreates an empty list, and the id lookups return null instead.
 * Approval flags each unapproved entry in the approvable lists and passes only the newly flagged
 * ones, with the task id, to the database helper. The two concat methods append another
 * registration's entries, and getFieldValue renders chosen fields through ObjectUtils.
 */
package businessobjects.MAS;

import businessobjects.DAS.DASRegistration;
import businessobjects.ObjectUtils;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CauseRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.CostsChargedToRegistration;
import businessobjects.Registration.CustomerRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.SLARegistration;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.Registration.StateRegistration;

import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

public class Registration implements Serializable {
    private static final long serialVersionUID = 4175334498254480329L;
	public List<ArticleRegistration> materials = new ArrayList<ArticleRegistration>();
    /**
     * Private, unlike the other lists, so it is reached only through getStates.
     */
    private List<StateRegistration> states = new ArrayList<StateRegistration>();

    public CostsChargedToRegistration costschargedto;
    public CauseRegistration cause;
    public List<SolutionRegistration> solutions = new ArrayList<SolutionRegistration>();
    public List<CommentRegistration> comments = new ArrayList<CommentRegistration>();
    public CustomerRegistration customer = null;
    public List<ActionStateRegistration> actionstates = new ArrayList<ActionStateRegistration>();
    public List<ActionAnswerRegistration> actionanswers = new ArrayList<ActionAnswerRegistration>();
    public List<ImageRegistration> images = new ArrayList<ImageRegistration>();
    
    public List<HourRegistration> hours = new ArrayList<HourRegistration>();
    public List<FormsRegistration> forms = new ArrayList<FormsRegistration>();
    public List<LedoRegistration> ledosolutions = new ArrayList<LedoRegistration>();
    public List<SLARegistration> slastates = new ArrayList<SLARegistration>();


    public List<StateRegistration> getStates() {
        if (states == null)
            states = new ArrayList<StateRegistration>();
        return states;
    }

	/**
	 * Builds an answer with a fresh id. It copies the action's external id and the element's id,
	 * last value and description, so the answer keeps the element's previous value next to the new
	 * one.
	 */
	public static ActionAnswerRegistration newActionAnswerRegistration(MasActionType action, MasActionElementType element, String value) {
		ActionAnswerRegistration answer = new ActionAnswerRegistration();
		answer._id = UUID.randomUUID();
		answer.externalactionid = action.externalactionid;
		answer.actionanswervalue = value;
		answer.externalactionelementid = element.externalactionelementid;
		answer.actionlastvalue = element.actionelementlastvalue;
		answer.actionelementdescription = element.actionelementdescription;
		return answer;
	}

    public static ImageRegistration newImageRegistration(String externalCode) {
		ImageRegistration image = new ImageRegistration();
		image._id = UUID.randomUUID();
		image.externalcode = externalCode;
		return image;
	}

    /**
     * The argument must really be a CustomerRegistration; any other MASRegistration subtype makes
     * the cast throw ClassCastException. The cause and costs setters below follow the same rule
     * with their own types.
     */
    public void setCustomer(MASRegistration c) {
        this.customer = (CustomerRegistration) c;
    }

    public void setCause(MASRegistration c) {
        this.cause = (CauseRegistration) c;
    }

    public void setCostsChargedTo(MASRegistration c) {
        this.costschargedto = (CostsChargedToRegistration) c;
    }

    /**
     * Returns a new list of entries whose _deleted flag is false, in their original order; the
     * input list is left as it is.
     */
    public static <T extends MASRegistration> List<T> filterDeleted(List<T> list) {
        List<T> nonDeleted = new ArrayList<T>();
        for (T obj : list) {
            if (!obj._deleted) {
                nonDeleted.add(obj);
            }
        }
        return nonDeleted;
    }

    public List<HourRegistration> getHours() {
        if (hours == null)
            hours = new ArrayList<HourRegistration>();
        return hours;
    }

    public List<ArticleRegistration> getMaterials() {
        if (materials == null)
            materials = new ArrayList<ArticleRegistration>();
        return materials;
    }

    public List<SolutionRegistration> getSolutions() {
        if (solutions == null)
            solutions = new ArrayList<SolutionRegistration>();
        return solutions;
    }

    public List<CommentRegistration> getComments() {
        if (comments == null)
            comments = new ArrayList<CommentRegistration>();
        return comments;
    }

    public List<ImageRegistration> getImages() {
        if (images == null)
            images = new ArrayList<ImageRegistration>();
        return images;
    }

    public List<ActionAnswerRegistration> getActionAnswers() {
        if (actionanswers == null)
            actionanswers = new ArrayList<ActionAnswerRegistration>();
        return actionanswers;
    }

    public List<ActionStateRegistration> getActionStates() {
        if (actionstates == null)
            actionstates = new ArrayList<ActionStateRegistration>();
        return actionstates;
    }

    public List<LedoRegistration> getLedoSolutions() {
        if (ledosolutions == null)
            ledosolutions = new ArrayList<LedoRegistration>();
        return ledosolutions;
    }

    public List<SLARegistration> getSLAStates() {
        if (slastates == null)
            slastates = new ArrayList<SLARegistration>();
        return slastates;
    }

    /**
     * Only live entries whose ledo compares equal to the given one are returned; a null ledo
     * yields an empty list. With filter set, an entry also needs both a code and a quantity, so it
     * excludes exactly those that getSolutionLessLedoRegistrations returns for the same ledo.
     */
    public List<LedoRegistration> getLedoRegistrationsByLedo(Ledo ledo, boolean filter) {
        List<LedoRegistration> regs = new ArrayList<LedoRegistration>();
        if (ledo != null) {
            for (LedoRegistration ureg : filterDeleted(getLedoSolutions())) {
                if (ureg.ledo != null && ureg.ledo.ledoCompare(ledo)) {
                    if (filter) {
                        if (ureg.code != null && ureg.quantity != null)
                            regs.add(ureg);
                    }
                    else
                        regs.add(ureg);
                }
            }
        }
        return regs;
    }

    /**
     * Live ledo entries that still lack a code or a quantity, across all ledos.
     */
    public List<LedoRegistration> getSolutionLessLedoRegistrations() {
        List<LedoRegistration> regs = new ArrayList<LedoRegistration>();
        for (LedoRegistration ureg : filterDeleted(getLedoSolutions())) {
            if (ureg.ledo != null) {
                if (ureg.code == null || ureg.quantity == null)
                    regs.add(ureg);
            }
        }
        return regs;
    }

    public List<FormsRegistration> getForms() {
        if (forms == null)
            forms = new ArrayList<FormsRegistration>();
        return forms;
    }

    /**
     * Linear scan by id, returning the first match; a null list or an unknown id gives null.
     * getMaterial, getSolution and getComment below do the same for their lists.
     */
    public HourRegistration getHour(UUID hourId) {
        if (hours == null)
            return null;

        for (int i = 0; i < hours.size(); i++) {
            if (hours.get(i).getId().equals(hourId))
                return hours.get(i);
        }
        return null;
    }

    public ArticleRegistration getMaterial(UUID materialId) {
        if (materials == null)
            return null;

        for (ArticleRegistration mat : materials) {
            if (mat.getId().equals(materialId))
                return mat;
        }
        return null;
    }

    /**
     * Finds the first material that is neither approved nor deleted and whose article external
     * code equals externalRefCode exactly, with case counting. A null code gives null.
     */
    public ArticleRegistration getMaterialByArticleExternal(String externalRefCode, String warehouseId) {
        if (materials == null)
            return null;

        if (externalRefCode != null)
        {
            for (ArticleRegistration mat : materials) {
                if (mat.getIsApproved() || mat.isDeleted())
                    continue;
                if (mat.article.externalcode == null || !mat.article.externalcode.equals(externalRefCode))
                    continue;
                // with a warehouse given, only registrations of that warehouse match
                if (warehouseId != null && !warehouseId.equals(mat.warehouseid))
                    continue;
                return mat;
            }
        }
        return null;
    }

    public SolutionRegistration getSolution(UUID solutionId) {
        if (solutions == null)
            return null;

        for (int i = 0; i < solutions.size(); i++) {
            if (solutions.get(i).getId().equals(solutionId))
                return solutions.get(i);
        }
        return null;
    }

    public CommentRegistration getComment(UUID commentId) {
        if (comments == null)
            return null;

        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId().equals(commentId))
                return comments.get(i);
        }
        return null;
    }

    /**
     * Visits the list fields directly, not the lazy getters, so each of these eight lists must be
     * non-null here; customer, cause, costs, states, ledo and SLA entries are not approved by this
     * call.
     */
    public void setRegistrationsApproved(Task t) {
    	setApproved(materials,t);
    	setApproved(solutions,t);
    	setApproved(comments,t);
    	setApproved(actionstates,t);
    	setApproved(actionanswers,t);
    	setApproved(images,t);
    	setApproved(hours,t);
        setApproved(forms,t);
    }

    /**
     * Entries that are already approved are neither changed nor saved again, so calling approval
     * twice saves nothing the second time.
     */
    private <T extends MASRegistration> void setApproved(List<T> list, Task t) {
        List<T> saveables = new ArrayList<T>(); 
        for (T registration : list) {
        	if (registration instanceof FormsRegistration) {
        		// forms are only approved when getUnFinished() is null
        		if (((FormsRegistration)registration).getUnFinished() == null) {
            		if (!registration.getIsApproved()) {
                    	registration.setIsApproved(true);
                    	saveables.add(registration);
                	}
        		}
        	} else {
            	if (!registration.getIsApproved()) {
                	registration.setIsApproved(true);
                	saveables.add(registration);
            	}
        	}
        }
        // The save runs once per list, with an empty list when nothing was newly approved.
        NemoApplication.dbHelper.saveRegistrations(saveables,t._id);
    }

    /**
     * Sums the unapproved entries over the same eight lists that approval visits; for example, two
     * open materials and one open hour give 3.
     */
    public int getUnApprovedRegistrations() {
        return getUnApproved(materials) +
        		getUnApproved(solutions) + 
        		getUnApproved(comments) + 
        		getUnApproved(actionstates) + 
        		getUnApproved(actionanswers) +
        		getUnApproved(images) +        		
        		getUnApproved(hours) +
                getUnApproved(forms);
    }

    /**
     * A null list counts as 0 here, unlike setApproved.
     */
    private <T extends MASRegistration> int getUnApproved(List<T> list) {
        int count = 0;
        if (list != null) {
            for (T obj : list) {
                if (!obj.getIsApproved()) {
                    count++;
                }
            }
        }
        return count;
    }

    
    /**
     * Appends the hours, materials, solutions and comments of a DAS registration, which must all
     * be non-null because addAll rejects a null argument. Images, ledo solutions and forms are
     * added only when present. Entries are shared, not copied.
     */
    public void concat(DASRegistration reg) {
    	if (hours == null) hours = new ArrayList<HourRegistration>();
    	// remember who was registered, if 'registered for' was not set
    	for (HourRegistration h : reg.hours) {
    		if (h.getRegisteredforuser() == null) h.setRegisteredforuser(reg.externalmobileuserid);
    	}
    	hours.addAll(reg.hours);
    	
    	if (materials == null) materials = new ArrayList<ArticleRegistration>();
    	materials.addAll(reg.materials);
    	
    	if (solutions == null) solutions = new ArrayList<SolutionRegistration>();
    	solutions.addAll(reg.solutions);

    	if (comments == null) comments = new ArrayList<CommentRegistration>();
    	comments.addAll(reg.comments);
    	
    	if (reg.images != null) {
    		if (images == null) images = new ArrayList<ImageRegistration>();
            images.addAll(reg.images);
    	}
    	
    	if (reg.ledosolutions != null) {
    		if (ledosolutions == null) ledosolutions = new ArrayList<LedoRegistration>();
            ledosolutions.addAll(reg.ledosolutions);
    	}
    	
    	if (reg.forms != null) {
    		if (forms == null) forms = new ArrayList<FormsRegistration>();
            forms.addAll(reg.forms);
    	}
    }
    
    /**
     * Appends seven lists from another registration, reading its fields directly, so every one of
     * them must be non-null on reg. States, action entries, SLA states and the single entries are
     * not merged.
     */
    public void concat(Registration reg) {
    	if (hours == null) hours = new ArrayList<HourRegistration>();
    	hours.addAll(reg.hours);
    	
    	if (materials == null) materials = new ArrayList<ArticleRegistration>();
    	materials.addAll(reg.materials);
    	
    	if (solutions == null) solutions = new ArrayList<SolutionRegistration>();
    	solutions.addAll(reg.solutions);

    	if (comments == null) comments = new ArrayList<CommentRegistration>();
    	comments.addAll(reg.comments);
    	
        if (images == null) images = new ArrayList<ImageRegistration>();
        images.addAll(reg.images);
    	                
        if (ledosolutions == null) ledosolutions = new ArrayList<LedoRegistration>();
        ledosolutions.addAll(reg.ledosolutions);
        
        if (forms == null) forms = new ArrayList<FormsRegistration>();
        forms.addAll(reg.forms);
    }    
    
	/**
	 * Splits fields on "|" and asks ObjectUtils for each token's value, passing the format and the
	 * full field string. It joins the results with single spaces and trims the leading space, so
	 * "a|b" with values x and y gives "x y". Null fields give an empty string.
	 */
	public String getFieldValue(String fields, String format) {
		StringBuilder value = new StringBuilder();
		if (fields != null) {
			StringTokenizer st = new StringTokenizer(fields, "|");
			while (st.hasMoreTokens()) {
				String field = st.nextToken();
				String fieldStr = ObjectUtils.getFieldValue(field, format, true, this, fields);
				value.append(" ").append(fieldStr);
			}	
		}
		return value.toString().trim();
	}    
}
