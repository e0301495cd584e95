/*
 * Holds the settings for analysing one method: its JDT handle, context, analyse flag, type,
 * reflected method, signature and upper-bound check text. Each field is set and read through plain
 * accessors. The one derived value is getParameterNames, which builds a bracketed parameter list
 * from the JDT names and the method's static flag. The command builder joins that list with the
 * upper-bound check text to form the bound argument.
 */
package org.ellerel.fi.clip.costaplugin.analyzer;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.ellerel.fi.clip.costaplugin.bo.CostaMethod;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;

/**
 * Store all the method information and the costa parameters
 *
 */
public class MethodInfo {

    // The JDT method
    private IMethod method;
    // The costa context of the method
    private String context;
    // If the method has to be analyzed
    private boolean analyze;
    private String type;
    private CostaMethod methodReflect;
    private String signature;

    /**
     * Null or blank means no upper-bound check; otherwise the text after its first '=' is used as
     * the bound.
     */
    private String ubCheck;

    public IMethod getMethod() {
        return method;
    }
    public void setMethod(IMethod method) {
        this.method = method;
    }
    public String getContext() {
        return context;
    }
    public void setContext(String context) {
        this.context = context;
    }
    public boolean isAnalyze() {
        return analyze;
    }
    public void setAnalyze(boolean analyze) {
        this.analyze = analyze;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public CostaMethod getMethodReflect() {
        return methodReflect;
    }
    public void setMethodReflect(CostaMethod methodReflect) {
        this.methodReflect = methodReflect;
    }
    public String getSignature() {
        return signature;
    }
    public void setSignature(String signature) {
        this.signature = signature;
    }
    public String getUbCheck() {
        return ubCheck;
    }

    public void setUbCheck(String ubCheck) {
        this.ubCheck = ubCheck;
    }

    /**
     *
     * @return the parameter names as a list, including "this" for instance methods
     * @throws CostaException
     */
    public String getParameterNames() throws CostaException {
    	try {
	        StringBuffer buffer = new StringBuffer("[");
	        // Both methodReflect and method must be set before this call.
	        if (!methodReflect.isStatic()){
	            buffer.append("this,");
	        }
	        // Each name gets a trailing comma. An instance method with parameters a and b gives
	        // "[this,a,b]". A static method with none gives "[]", because there is no comma to
	        // drop.
	        for (int i = 0; i < method.getParameterNames().length; i++ ){
	            buffer.append(method.getParameterNames()[i]);
	            buffer.append(',');
	        }
	        // Drop the trailing separator
	        if (buffer.charAt(buffer.length() - 1) == ',') {
	            buffer.setLength(buffer.length() - 1);
	        }
	        buffer.append(']');
	        return buffer.toString();
    	} catch (JavaModelException e){
    		// The JDT exception is not kept as the cause.
    		throw new CostaException("There is a problem getting the parameter names");
    	}
    }

}
