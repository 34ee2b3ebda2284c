/*
 * Holds the error text used when the app has not set up the SDK application class.
 */
package app.initial;

import com.dranoto.sdk.App;
import com.dranoto.sdk.PangApplication;

public class InitErrorMessages {

    public static final String REQUIRE_APPLICATION_MESSAGE = "Require define dranoto sdk application class. extends "+App.class.getName() + " or ues "+ PangApplication.class.getName() + ".setApplication()";

}
