// Stand-in for the Anura SDK's runtime error (vendor SDK, not served): the message names the AnuraError.Core value.
package ai.dordevik.anurasdk.error;

public class AnuraRuntimeError extends RuntimeException {
    public AnuraRuntimeError(AnuraError.Core error, String message) {
        super(error.name() + ": " + message);
    }
}
