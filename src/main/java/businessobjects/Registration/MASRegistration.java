/*
 * Gives each registration a UUID identity in the public _id field, read and written by getId and
 * setId.
 */
package businessobjects.Registration;

import java.util.UUID;

public abstract class MASRegistration extends MASRegistrationBase
{
	private static final long serialVersionUID = 6358987551341691196L;

	public UUID _id;
	@Override
	public UUID getId() {return _id;}
	@Override
	public void setId(UUID id) {_id = id;}

}
