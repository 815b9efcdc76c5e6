/*
 * Serializable wrapper that attaches one DMS document, given at construction, to a Marlin task.
 */
package businessobjects.Marlin;

import businessobjects.DMS.DmsDocument;

import java.io.Serializable;

public class MarlinTaskDocument implements Serializable {
	private static final long serialVersionUID = -7990619211077811984L;

	public DmsDocument document;

	public MarlinTaskDocument(DmsDocument document) {
		this.document = document;
	}
}
