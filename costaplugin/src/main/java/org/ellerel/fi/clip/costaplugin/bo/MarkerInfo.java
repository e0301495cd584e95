package org.ellerel.fi.clip.costaplugin.bo;

/**
 * One item of the intermediate information of an analysis: a JML kind with its text, for a line
 * of a method of a class.
 */
public class MarkerInfo {

	/** The class in '/' form, for example demo/Loops */
	private String clazz;
	/** The JVM signature of the method */
	private String method;
	private int line;
	/** The JML kind: loop_invariant, decreases, warn, contract, assert, ... */
	private String jml;
	/** MethodMarker.MARKER_OK or MethodMarker.MARKER_WARNING */
	private String type;
	private String text;

	public MarkerInfo(String clazz, String method, int line, String jml, String type, String text) {
		this.clazz = clazz;
		this.method = method;
		this.line = line;
		this.jml = jml;
		this.type = type;
		this.text = text;
	}

	public String getClazz() {
		return clazz;
	}

	public String getMethod() {
		return method;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public String getJml() {
		return jml;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
