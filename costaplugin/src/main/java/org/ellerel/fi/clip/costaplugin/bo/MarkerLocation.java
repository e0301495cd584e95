/*
 * Holds a class name paired with a line number as a value object: instances sort by class name,
 * then by line, and equality and hashing use both fields, so they work as keys in sorted or hashed
 * collections.
 */
package org.ellerel.fi.clip.costaplugin.bo;

public class MarkerLocation implements Comparable {

	private String clazz;
	private int line;

	public MarkerLocation(String clazz,int line){
		this.clazz=clazz;
		this.line=line;
	}

	public String getClazz() {
		return clazz;
	}

	public int getLine() {
		return line;
	}

	public int compareTo(Object o) {
		MarkerLocation marker=(MarkerLocation)o;
		String name=marker.getClazz();
		String thisName=this.getClazz();

		if(name.equals(thisName)){
			return this.getLine()-marker.getLine();
		}else{
			return thisName.compareTo(name);
		}
	}

	@Override
	public int hashCode() {
		
		// Equal locations build the same string, such as "Foo" and 12 giving "Foo12", so the hash
		// agrees with equals.
		String s=this.getClazz()+this.getLine();
		
		return s.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A null or non-MarkerLocation argument makes the cast or call throw, and that is caught
		// and reported as false.
		try{
			MarkerLocation marker=(MarkerLocation)obj;
			if(this.getClazz().equals(marker.getClazz()) && 
					this.getLine()==marker.getLine()){
				return true;
			}else
			{
				return false;
			}
		}catch (Exception e) {
			return false;
		}

	}

	@Override
	public String toString() {
		return this.getClazz() + " " + this.getLine();
		
	}


}
