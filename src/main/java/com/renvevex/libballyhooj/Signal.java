/*
 * Finds a method on a target object by name and arguments when constructed, then calls it
 * reflectively through invoke. The constructor scans the target class's declared methods and keeps
 * the first whose name matches and whose parameters fit. When needed it rewrites the stored
 * arguments, either packing extras into a trailing Object[] parameter or spreading a trailing
 * Object[] argument. The chosen method and final arguments stay in fields, so invoke may be called
 * repeatedly.
 */
package com.renvevex.libballyhooj;

import com.renvevex.libballyhooj.exceptions.SignalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import timber.log.Timber;

public class Signal {

    /**
     * Stays null until a candidate passes, and a null here after the scan makes the constructor
     * throw.
     */
    private Method method;
    private Object target;
    /**
     * May be replaced by a repacked array during matching, so it can differ from what the caller
     * passed.
     */
    private Object[] args;

    public Signal(Object target, String method, Object... args) throws SignalException {
        this.target = target;
        this.args = args;

        Timber.v("Searching for method: %s", method);
        for(Object x : args) {
            Timber.v("  %s", x);
        }
        // Covers only the runtime class's own methods, private ones included; methods declared
        // solely in a superclass are never found.
        Method methods[] = target.getClass().getDeclaredMethods();
        Timber.d("methods: %s", Arrays.toString(methods));

        for(Method m : methods) {
            if(!method.equals(m.getName())) {
                continue;
            }

            Class[] params = m.getParameterTypes();
            Timber.v("args: " + this.args.length + "  m.params: " + params.length);

            if((this.args == null || this.args.length == 0) && params.length == 0) {
                Timber.d("found a method with no prameters");
            } else if(this.args.length != params.length || params.length > 0 && params[params.length - 1].isAssignableFrom(Object[].class) || this.args.length > 0 && this.args[this.args.length -1] instanceof Object[]) {

                // Reached when the counts differ or an Object[] sits last on either side; an exact
                // positional match is still tried first.
                Timber.v("found a method with different parameters, checking for varargs or expansion");

                boolean found = false;

                if(this.args.length == params.length) {
                    Timber.v("found matching number of parameters");
                    found = true;
                    for(int x = 0; x < this.args.length; x++) {
                        if(!params[x].isAssignableFrom(this.args[x].getClass())) {
                            Timber.d(">>>>>>> param " + x + " is a " + params[x].getClass());
                            Timber.d(">>>>>>> mArgs " + x + " is a " + this.args[x].getClass());
                            Timber.v("but found incorrect parameter type");
                            found = false;
                            break;
                        }
                    }
                    if(found) {
                        Timber.v("found an arg match");
                    }
                }

                if(!found) {
                    if(params.length > 0 && params[params.length - 1].isAssignableFrom(Object[].class)) {
                        Timber.v("This method takes varargs, will try to modify parameters");
                        // Example: foo(String, Object...) called with ("a", 1, 2) has two params,
                        // so at least one base argument is needed; three are given.
                        if(this.args.length < params.length - 1) {
                            Timber.v("Not enough base parameters");
                            continue;
                        }

                        // Check that the base parameters match
                        boolean baseMatch = true;
                        for(int x = 0; x < params.length - 1; x++) {
                            if(!params[x].isAssignableFrom(this.args[x].getClass())) {
                                Timber.v("Base parameter didn't match");
                                baseMatch = false;
                                break;
                            }
                        }
                        if(!baseMatch)
                            continue;

                        // Continuing the example, newArgs becomes ["a", [1, 2]]: one base value is
                        // copied as is and the other two are packed into the trailing array.
                        Object[] newArgs = new Object[params.length];

                        System.arraycopy(this.args, 0, newArgs, 0, params.length - 1);

                        // Pack the remaining arguments into the trailing varargs array
                        Object[] varargs = new Object[this.args.length - (params.length - 1) < 0 ? 0 : this.args.length - (params.length - 1)];
                        System.arraycopy(this.args, params.length - 1, varargs, 0, varargs.length);
                        newArgs[newArgs.length - 1] = varargs;

                        // Control then falls through to accept this method; the packed values are
                        // not type-checked.
                        this.args = newArgs;

                        Timber.v("successfully modified parameters");
                    } else if(this.args.length > 0 && this.args[this.args.length - 1] instanceof Object[]) {
                        Timber.v("Trying to expand the arguments for this method");
                        // Unpack a trailing array argument into individual parameters
                        Object[] sub = (Object[]) this.args[this.args.length - 1];
                        // Example: bar(String, Integer, Integer) called with ("a", new Object[]{1,
                        // 2}) gives 2 - 1 + 2 = 3, equal to params.length, so args become ["a", 1,
                        // 2]; only the count is compared.
                        if(this.args.length - 1 + sub.length != params.length) {
                            Timber.v("unable to expand arguments");
                            continue;
                        }

                        Object[] newArgs = new Object[params.length];
                        System.arraycopy(this.args, 0, newArgs, 0, this.args.length - 1);
                        System.arraycopy(sub, 0, newArgs, this.args.length - 1, sub.length);

                        this.args = newArgs;

                        Timber.v("successfull expanded the parameters");
                    } else {
                        Timber.v("No varargs or expanding available");
                        continue;
                    }
                }

            } else {
                // Same count with no Object[] involved: each argument's runtime class must be
                // assignable to its parameter type, which a boxed Integer is not for an int
                // parameter.
                Timber.v("found matching number of parameters");
                boolean typesMatch = true;
                for(int x = 0; x < this.args.length; x++) {
                    if(!params[x].isAssignableFrom(this.args[x].getClass())) {
                        Timber.d(">>>>>>> param " + x + " is a " + params[x].getClass());
                        Timber.d(">>>>>>> mArgs " + x + " is a " + this.args[x].getClass());
                        Timber.v("but found incorrect parameter type");
                        typesMatch = false;
                        break;
                    }
                }
                if(!typesMatch)
                    continue;
            }

            // The first accepted candidate wins, so later overloads with the same name are never
            // examined.
            this.method = m;
            break;
        }

        if(this.method == null) {
            Timber.d("Signal: NoSuchMethod: %s", method);
            throw new SignalException("No such method: " + method + "===");
        }
    }

    /**
     * Returns the method's result, boxed for primitives, or null for a void method.
     */
    public Object invoke() throws Exception {
        Object retval = null;

        try {
            // Lets private declared methods found by the constructor be called.
            this.method.setAccessible(true);
            retval = this.method.invoke(target, this.args);
        } catch (InvocationTargetException e) {
            // Rethrow the exception raised by the invoked method itself
            throw (Exception) e.getTargetException();
        } catch (IllegalAccessException ex) {
            throw ex;
        } catch (IllegalArgumentException exx) {
            throw exx;
        }

        return retval;
    }
}
