/*
 * Wraps one reflected method or constructor and renders it as a JVM descriptor-style string, which
 * getSignatureWithModifier prefixes with a visibility mark for display. getSignature walks the
 * parameter types, and for methods the return type, through the static getClassSignature, which
 * turns a single Class into its descriptor.
 */
package org.ellerel.fi.clip.costaplugin.bo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class to obtain Method Signatures Using reflection
 *
 */
public class CostaMethod {

	    private Member member;
	    
	    public CostaMethod(Member member)
	    {
	        this.member = member;
	    }

	    /**
	     * Method returns a signature of existing methods
	     * in JVM format.
	     * @return signature
	     */
	    @SuppressWarnings("rawtypes")
		public String getSignature()
	    {
	        // Any member that is not a Method is cast to Constructor, so only methods and
	        // constructors are accepted here; a Field would fail with ClassCastException.
	        if (member instanceof Method)
	        {
	            Method method = (Method)member;
	            Class[] paramTypes = method.getParameterTypes();
	            Class retType = method.getReturnType();

	            StringBuilder sbuf = new StringBuilder();
	            sbuf.append(method.getName());
	            sbuf.append('(');
	            for (int i = 0; i < paramTypes.length; i++) {
	                sbuf.append(getClassSignature(paramTypes[i]));
	            }
	            sbuf.append(')');
	            // For a method foo(int, String[]) returning void this yields
	            // "foo(I[Ljava/lang/String;)V".
	            sbuf.append(getClassSignature(retType));
	            return sbuf.toString();
	        }
	        else
	        {
	            Constructor constructor = (Constructor)member;
	            Class[] paramTypes = constructor.getParameterTypes();

	            StringBuilder sbuf = new StringBuilder();
	            // Constructors take the JVM name <init> and always return void, hence the fixed
	            // ")V" suffix.
	            sbuf.append("<init>");
	            sbuf.append('(');
	            for (int i = 0; i < paramTypes.length; i++) {
	                sbuf.append(getClassSignature(paramTypes[i]));
	            }
	            sbuf.append(")V");
	            return sbuf.toString();
	        }
	    }

	    public int getModifiers()
	    {
	        return member.getModifiers();
	    }
	    
	    public String getSignatureWithModifier()
	    {
	    	 String methodSignature = getSignature();
	         // Package-private members match none of the three tests and get no prefix; a public
	         // constructor taking a long, for example, yields "+ <init>(J)V".
	         if (Modifier.isPublic(member.getModifiers()))
	     		methodSignature = "+ " + methodSignature;	
	         else if (Modifier.isProtected(member.getModifiers()))
	      		methodSignature = "# " + methodSignature;
	         else if (Modifier.isPrivate(member.getModifiers()))
	      		methodSignature = "- " + methodSignature;
	         
	         return methodSignature;
	    }
	    
	    @SuppressWarnings("rawtypes")
		public static String getClassSignature(Class cl) {
	        StringBuilder sbuf = new StringBuilder();
	        // One '[' is added per array dimension, then the loop goes on with the element type,
	        // so int[][] gives "[[I".
	        while (cl.isArray()) {
	            sbuf.append('[');
	            cl = cl.getComponentType();
	        }
	        if (cl.isPrimitive()) {
	            if (cl == Integer.TYPE) {
	                sbuf.append('I');
	            } else if (cl == Byte.TYPE) {
	                sbuf.append('B');
	            } else if (cl == Long.TYPE) {
	                // Long maps to J because L is taken by reference types.
	                sbuf.append('J');
	            } else if (cl == Float.TYPE) {
	                sbuf.append('F');
	            } else if (cl == Double.TYPE) {
	                sbuf.append('D');
	            } else if (cl == Short.TYPE) {
	                sbuf.append('S');
	            } else if (cl == Character.TYPE) {
	                sbuf.append('C');
	            } else if (cl == Boolean.TYPE) {
	                sbuf.append('Z');
	            } else if (cl == Void.TYPE) {
	                sbuf.append('V');
	            }
	        } else {
	            // Reference types become L, the binary name with dots turned into slashes, and
	            // ';', for example "Ljava/lang/String;"; nested classes keep their '$'.
	            sbuf.append('L' + cl.getName().replace('.', '/') + ';');
	        }
	        return sbuf.toString();
	    }
	    
	    
	    public boolean isStatic()
	    {
	    	return Modifier.isStatic(member.getModifiers());
	    }


}
