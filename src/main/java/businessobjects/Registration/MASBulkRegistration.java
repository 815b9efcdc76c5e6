/*
 * Collects changed registrations into groups by kind, ready to be sent in bulk. addRegistration
 * drops clean records and records with too many errors, then routes each by runtime type: five
 * kinds go into plain lists and six into BulkReg holders that keep updates apart from deletions.
 * cause, customer and costschargedto are single fields set by callers. getIds reads back the id
 * strings of one kind, and isEmpty reports whether anything is held. Every group is created on
 * first use, so null and empty both mean none.
 */
package businessobjects.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MASBulkRegistration
{
	/**
	 * Holds one kind of registration split two ways: changed live records in updated, and only the
	 * UUIDs of deleted ones in deleted. Both lists start null, so readers must treat null as
	 * empty.
	 */
	public static class BulkReg<T extends MASRegistration>
	{
		List<T> updated;
		List<UUID> deleted;
		
		BulkReg()
		{			
		}
		
		/**
		 * A dirty record that is not deleted goes to updated and returns. A deleted record adds
		 * just its id, whether dirty or not. A clean live record is ignored.
		 */
		public void addRegistration(T reg)
		{
			if (reg.isDirty()&&!reg.isDeleted())
			{
				if (updated==null) updated=new ArrayList<T>();
				updated.add(reg);
				return;
			}
			if (reg.isDeleted())
			{
				if (deleted==null) deleted=new ArrayList<UUID>();
				deleted.add(reg.getId());
			}
		}
		
		/**
		 * A null list counts as zero, so two updates and no deletions give 2.
		 */
		public int getCount()
		{
			return (updated==null?0:updated.size())
					+(deleted==null?0:deleted.size());
		}
	}
	
	/**
	 * A null list adds nothing; each element goes through addRegistration with the same error
	 * limit.
	 */
	public <T extends MASRegistration> void addRegistrationList(List<T> registrations,int maxErrors)
	{
		if (registrations!=null)
		{
			for(T r:registrations)
				addRegistration(r,maxErrors);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public <T extends MASRegistration> void addRegistration(T reg,int maxErrors)
	{
		// Only dirty records are queued, and a record whose _errors is above maxErrors is dropped.
		// With maxErrors 3, a record that failed four times (_errors 4) is left out, while one
		// that failed three times still goes.
		if (!reg.isDirty()) return;
		if (reg._errors>maxErrors) return;
		
		// The first matching instanceof test decides the group. Each plain-list branch returns, so
		// its record never reaches the BulkReg routing below; deleted records in these lists stay
		// whole objects.
		if (reg instanceof StateRegistration)
		{
			if (states==null) states=new ArrayList<StateRegistration>();
			states.add((StateRegistration)reg);
			return;
		}
		if (reg instanceof ImageRegistration)
		{
			// Deleted images are not sent
			if (!reg.isDeleted())
			{
				if (images==null) images=new ArrayList<ImageRegistration>();
				images.add((ImageRegistration)reg);
			}
			return;
		}
		else if (reg instanceof ActionStateRegistration)
		{
			if (actionstates==null) actionstates=new ArrayList<ActionStateRegistration>();
			actionstates.add((ActionStateRegistration)reg);
			return;
		}
		else if (reg instanceof ActionAnswerRegistration)
		{
			if (actionanswers==null) actionanswers=new ArrayList<ActionAnswerRegistration>();
			actionanswers.add((ActionAnswerRegistration)reg);
			return;
		}
		else if (reg instanceof SLARegistration)
		{
			if (slastates==null) slastates=new ArrayList<SLARegistration>();
			slastates.add((SLARegistration)reg);
			return;
		}
		

		// A raw type lets one variable stand for any of the six typed holders.
		BulkReg bulkReg=null;

		if (reg instanceof ArticleRegistration)
		{
			if (materials==null) materials=new BulkReg<ArticleRegistration>();
			bulkReg=materials;
		}
		else if (reg instanceof HourRegistration)
		{
			if (hours==null) hours=new BulkReg<HourRegistration>();
			bulkReg=hours;
		}
		else if (reg instanceof FormsRegistration)
		{
			if (forms==null) forms=new BulkReg<FormsRegistration>();
			bulkReg=forms;
		}
		else if (reg instanceof SolutionRegistration)
		{
			if (solutions==null) solutions=new BulkReg<SolutionRegistration>();
			bulkReg=solutions;
		}
		else if (reg instanceof CommentRegistration)
		{
			if (comments==null) comments=new BulkReg<CommentRegistration>();
			bulkReg=comments;
		}
		else if (reg instanceof LedoRegistration)
		{
			if (ledosolutions==null) ledosolutions=new BulkReg<LedoRegistration>();
			bulkReg=ledosolutions;
		}

		
		// A registration of none of the listed types leaves bulkReg null and is not queued.
		if (bulkReg!=null)
		{
			bulkReg.addRegistration(reg);
		}
	}

	public List<StateRegistration> states;
	public List<ActionStateRegistration> actionstates;
	public List<ActionAnswerRegistration> actionanswers;
	public List<SLARegistration> slastates;

	public BulkReg<ArticleRegistration> materials;
	public BulkReg<SolutionRegistration> solutions;
	
	public List<ImageRegistration> images;
	public MASRegistration cause;
	public MASRegistration customer;

	public MASRegistration costschargedto;
	
	public BulkReg<HourRegistration> hours;
	
	public BulkReg<FormsRegistration> forms;
	
	public BulkReg<CommentRegistration> comments;

	public BulkReg<LedoRegistration> ledosolutions;

	/**
	 * Matches clazz by exact equality, so a subclass of a listed type, or any unlisted class,
	 * yields an empty array. For BulkReg kinds the updated ids come first, then the deleted ids:
	 * materials with two updates and one deletion give three strings in that order.
	 */
	public <T extends MASRegistration> String[] getIds(Class<T> clazz)
	{
		List<String> ids=new ArrayList<String>();
		
		if (clazz.equals(StateRegistration.class))
		{
			if (states!=null)
			for(StateRegistration r:states)
				ids.add(r.getId().toString());
		}
		else if (clazz.equals(ImageRegistration.class))
		{
			if (images!=null)
			for(ImageRegistration r:images)
				ids.add(r.getId().toString());
		}
		else if (clazz.equals(ActionStateRegistration.class))
		{
			if (actionstates!=null)
			for(ActionStateRegistration r:actionstates)
				ids.add(r.getId().toString());
			
		}
		else if (clazz.equals(ActionAnswerRegistration.class))
		{
			if (actionanswers!=null)
			for(ActionAnswerRegistration r:actionanswers)
				ids.add(r.getId().toString());
			
		}
		else if (clazz.equals(SLARegistration.class))
		{
			if (slastates!=null)
			for(SLARegistration r:slastates)
				ids.add(r.getId().toString());
			
		}
		else
		{
			BulkReg<?> bulkReg=null;
			
			if (clazz.equals(ArticleRegistration.class))
			{
				bulkReg=materials;
			}
			else if (clazz.equals(HourRegistration.class))
			{
				bulkReg=hours;
			}
			else if (clazz.equals(SolutionRegistration.class))
			{
				bulkReg=solutions;
			}
			else if (clazz.equals(CommentRegistration.class))
			{
				bulkReg=comments;
			}
			else if (clazz.equals(FormsRegistration.class))
			{
				bulkReg=forms;
			}
			else if(clazz.equals(CustomerRegistration.class))
			{
				// The three single-record kinds each take one id from their field, so that field
				// must be set before asking.
				ids.add(customer._id.toString());
			}
			else if(clazz.equals(LedoRegistration.class))
			{
				bulkReg=ledosolutions;
			}
			else if(clazz.equals(CauseRegistration.class))
			{
				ids.add(cause._id.toString());
			}
			else if (clazz.equals(CostsChargedToRegistration.class))
			{
				ids.add(costschargedto._id.toString());
			}

			if (bulkReg!=null)
			{
				if (bulkReg.updated!=null)
					for(MASRegistration reg:bulkReg.updated)
						ids.add(reg.getId().toString());
				if (bulkReg.deleted!=null)
					for(UUID id:bulkReg.deleted)
						ids.add(id.toString());
			}
		}

		return ids.toArray(new String[0]);
	}
	
	public boolean isEmpty()
	{
		// True when every group is null or holds nothing and the three single-record fields are
		// null. A BulkReg holder that exists but has two empty lists still counts as empty.
		return
			(states==null||states.isEmpty())
			&&(actionstates==null||actionstates.isEmpty())
			&&(images==null||images.isEmpty())
			&&
				(actionanswers==null||actionanswers.isEmpty())
			&&
				(materials==null||((materials.updated==null||materials.updated.isEmpty())&&(materials.deleted==null||materials.deleted.isEmpty())))
			&&
				(comments==null||((comments.updated==null||comments.updated.isEmpty())&&(comments.deleted==null||comments.deleted.isEmpty())))
			&&
				(solutions==null||((solutions.updated==null||solutions.updated.isEmpty())&&(solutions.deleted==null||solutions.deleted.isEmpty())))
			&&
				(hours==null||((hours.updated==null||hours.updated.isEmpty())&&(hours.deleted==null||hours.deleted.isEmpty())))
			&&
				(ledosolutions==null||((ledosolutions.updated==null||ledosolutions.updated.isEmpty())&&(ledosolutions.deleted==null||ledosolutions.deleted.isEmpty())))
			&&
				(forms==null||((forms.updated==null||forms.updated.isEmpty())&&(forms.deleted==null||forms.deleted.isEmpty())))
			&&
				(slastates==null||slastates.isEmpty())
			&&
				cause==null
			&&
				customer==null
			&&
				costschargedto==null
					;
	}
}
