package org.synebex;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** <code>NativeLibraryEntry</code> represents one of the native library
 *  entries of a bundle manifest. 
 */
public class NativeLibraryEntry {
    /** The name of this native library. */
    private String name = null;
    /** The names of the OS platforms to which this native library applies. */
    private String[] osNames = null;
    /** The versions of the OS platforms to which this native library applies. */
    private String[] osVersions = null;
    /** The names of the processors to which this native library applies. */
    private String[] processors = null;
    /** The languages to which this native library applies. */
    private String[] languages = null;
    
    /** Contstructs a <code>NativeLibraryEntry</code> with the specified name, 
     *  OS name(s), OS version(s), processors(s), and language(s).
     *
     *  @param name The name of this native library.
     *  @param osNames The names of the OS platforms to which this native 
     *         library applies.
     *  @param osVersions The versions of the OS platforms to which this 
     *         native library applies.
     *  @param processors The names of the processors to which this native 
     *         library applies.
     *  @param languages The languages to which this native library applies.
     */
    public NativeLibraryEntry(
        String name, 
        String[] osNames, 
        String[] osVersions, 
        String[] processors, 
        String[] languages)
    {
        this.name = name;
        this.osNames = osNames;
        this.osVersions = osVersions;
        this.processors = processors;
        this.languages = languages;
    }
    
    /** Constructs one or more <code>NativeLibraryEntry</code> object(s) 
     *  from a native library manifest header. The value of <code>header</code>
     *  is a semicolon-separated list of native library file paths
     *  and key=value configuration parameters.
     *
     *  @param header The native library header from the bundle manifest.
     *  @return One or more <code>NativeLibraryEntry</code> objects, or null.
     */
    public static NativeLibraryEntry[] parse(String header) {
    	
        NativeLibraryEntry[] result = null;
    	try
    	{
	        // A null or empty header yields null, not an empty array.
	        if (header == null || header.length() == 0) {
	            return result;
	        }
	        
	        // Tokenize on semi-colon.
	        StringTokenizer st = new StringTokenizer(header, ";");
	        // Sized for every token, since paths can be at most the token count. pathIdx counts
	        // the slots used.
	        String[] paths = new String[st.countTokens()];
	        int pathIdx = 0;
	        // Index 0 holds osname, 1 osversion, 2 processor and 3 language. Unknown keys are
	        // dropped.
	        List[] varClauses = new List[4];
	        varClauses[0] = new ArrayList();
	        varClauses[1] = new ArrayList();
	        varClauses[2] = new ArrayList();
	        varClauses[3] = new ArrayList();
	        while (st.hasMoreTokens()) {
	            String token = st.nextToken().trim();
	            // A blank segment between semicolons names no library and no parameter.
	            if (token.length() == 0) {
	                continue;
	            }
	            // If the token doesn't contain an equals sign, then it will be
	            // a path; otherwise it will be one of the configuration parameters.
	            if (token.indexOf('=') < 0) {
	                // A leading slash is optional, so remove it if present.
	                if (token.charAt(0) == '/') {
	                    // A leading slash is stripped, so "/lib/a.so" becomes "lib/a.so".
	                    token = token.substring(1);
	                }
	                paths[pathIdx++] = token;
	            } 
	            // Otherwise it's a key=value parameter.
	            else {
	                StringTokenizer st2 = new StringTokenizer(token, "=");
	                // Exactly one key and one value are required. "a=b=c" gives three tokens and
	                // "=x" gives one, so both are rejected.
	                if (st2.countTokens() != 2) {
	                    throw new IllegalArgumentException(
	                        "Bundle manifest native library entry malformed: "+token);
	                }
	                String key = st2.nextToken().trim();
	                key = key.toLowerCase();
	                String value = st2.nextToken().trim();
	                // Surrounding quotes are removed, so "\"Linux\"" becomes Linux. A value
	                // missing its closing quote loses only the opening one.
	                if (value.charAt(0) == '\"') {
	                    if (value.charAt(value.length() - 1) == '\"') {
	                        value = value.substring(1, value.length() - 1);
	                    } else {
	                        value = value.substring(1);
	                    }
	                }
	                if (key.equals("osname")) {
	                    varClauses[0].add(value);
	                } else if (key.equals("osversion")) {
	                    varClauses[1].add(value);
	                } else if (key.equals("processor")) {
	                    varClauses[2].add(value);
	                } else if (key.equals("language")) {
	                    varClauses[3].add(value);
	                }
	            }
	        }
	        
	        // Every path receives all parameters from the whole header. For example,
	        // "a.so;b.so;osname=Linux" gives two entries, both with osname Linux. A header holding
	        // only parameters returns null.
	        if (pathIdx != 0) {
	            result = new NativeLibraryEntry[pathIdx];
	            for (int i = 0; i < pathIdx; i++) {
	                result[i] = new NativeLibraryEntry(
	                    paths[i], 
	                    (String[]) varClauses[0].toArray(new String[]{}), 
	                    (String[]) varClauses[1].toArray(new String[]{}),
	                    (String[]) varClauses[2].toArray(new String[]{}),
	                    (String[]) varClauses[3].toArray(new String[]{}));
	            }
	        }
    	}
    	catch(RuntimeException e)
    	{
    		// Runtime errors are printed, then rethrown unchanged to the caller.
    		e.printStackTrace();
    		throw e;
    	}
        
        return result;
    }
    
    /** Returns the names of the OS platforms to which this native library
     *  applies.
     *
     *  @return The names of the OS platforms to which this native library
     *          applies.
     */
    public String[] getOsNames() {
        return osNames;
    }

    /** Returns the names of the processors to which this native library
     *  applies.
     *
     *  @return The names of the processors to which this native library
     *          applies.
     */
    public String[] getProcessors() {
        return processors;
    }

    /** Returns the name of this native library.
     *
     *  @return The name of this native library.
     */
    public String getName() {
        return name;
    }

    /**
     * The text form is just the library name.
     */
    public String toString() {
        return name;
    }
}
