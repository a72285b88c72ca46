/*
 * Parses the filter text once into an Expression and answers each match by evaluating it against a
 * ValueLookup. Both match methods wrap the reference or dictionary in ServiceProperties, while
 * matchCase reads the dictionary directly by exact key. A ThemeException during evaluation counts
 * as no match. Equality and hash follow the string form.
 */
package org.synebex;

import java.util.Dictionary;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * An OSGi filter over an Expression. A filter that does not parse throws InvalidSyntaxException,
 * undeclared as in BundleContext.createFilter's callers here.
 */
class ServiceFilter implements Filter {
	private final Expression expression;

	ServiceFilter(String filter) {
		try {
			expression = new Expression(filter);
		} catch (ThemeLoadException e) {
			// T is inferred as RuntimeException, so the checked InvalidSyntaxException leaves the
			// constructor undeclared; sneakyThrow never returns, and the throw here only satisfies
			// the compiler.
			throw ServiceFilter.<RuntimeException>sneakyThrow(new InvalidSyntaxException(e.getMessage(), filter));
		}
	}

	private boolean evaluate(ValueLookup lookup) {
		try {
			return expression.evaluate(lookup);
		} catch (ThemeException e) {
			return false;
		}
	}

	public boolean match(ServiceReference reference) {
		ServiceProperties properties = new ServiceProperties();
		properties.setServiceReference(reference);
		return evaluate(properties);
	}

	public boolean match(Dictionary dictionary) {
		ServiceProperties properties = new ServiceProperties();
		properties.setProperties(dictionary);
		return evaluate(properties);
	}

	public boolean matchCase(final Dictionary dictionary) {
		return evaluate(new ValueLookup() {
			public Object lookup(String key) {
				// With a null dictionary every key looks absent instead of throwing.
				return dictionary == null ? null : dictionary.get(key);
			}
		});
	}

	public String toString() {
		return expression.toString();
	}

	public boolean equals(Object other) {
		// Equal to any Filter, of whatever class, whose text is the same.
		return other instanceof Filter && toString().equals(other.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
