/*
 * Serializable description of a form action: its component, destination id, trigger and animation
 * strings, and a private id exposed only through getId.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.UUID;

public class FormAction implements Serializable
    {
    private static final long serialVersionUID = -854686494643973722L;
    private UUID _id;
    public FormComponent component;
    public UUID destination;
    public String trigger;
    public String animation;
    
    public UUID getId()
        {
        return _id;
        }
    }
