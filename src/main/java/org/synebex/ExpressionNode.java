package org.synebex;

import java.util.Stack;

/** Base class for expression tree nodes.
 *
 */
public abstract class ExpressionNode {
	private Expression parent = null;
    
    /** The child nodes of this node, if any. */
    public ExpressionNode[] children = null;

    /** Appends this node to the <code>StringBuffer</code> parameter.
     *  @param destination StringBuffer to which this object should append itself.
     */
    public abstract void appendTo(StringBuffer destination);

    /** Flattens out this node onto the given stack.
     *
     *  @param instructions Result accumulator.
     */
    public abstract void flatten(Stack instructions);
    
    /** Evaluates this tree node.
     * 
     *  @param exec The evaluation stack.
     *  @param vl A value lookup interface for symbol values.
     */
    public abstract void evaluate(Stack exec,ValueLookup vl) throws ThemeException;
    
    /**
     * Redeclared abstract so every node must supply its own text form rather than inherit
     * Object's.
     */
    public abstract String toString();
}
