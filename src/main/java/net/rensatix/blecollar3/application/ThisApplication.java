/*
 * At startup, the application gets a logger, builds an analytics manager backed by Firebase and
 * kept in a static field, and installs a process-wide handler for uncaught exceptions. That
 * handler logs each crash message and then passes the crash to whichever default handler was in
 * place before, so the earlier crash handling still runs. The class also gives the base class a
 * mobile analytics manager whose credentials come from a Cognito caching provider.
 */
package net.rensatix.blecollar3.application;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telnovo.rscbaselibrary.application.RscBaseApplication;
import com.telnovo.rscbaselibrary.data.logging.MobileLogger;

import net.rensatix.analyticsManager.PSAnalyticsManager;
import net.rensatix.analyticsManager.PSAnalyticsOptions;

public class ThisApplication extends RscBaseApplication
{
    public static final String MOBILE_APP_NAME = "Smart Dog Trainer";
    public static final int MOBILE_APP_ID = 1;

    private MobileLogger mobileLogger;
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            handleUncaughtException(thread, ex);
        }
    };

    /**
     * Static so that other classes can reach it through getAnalyticsManager; it stays null until
     * onCreate has run.
     */
    private static PSAnalyticsManager analyticsManager;

    public static PSAnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * The message is logged first, because the previous handler it delegates to may end the
     * process.
     */
    public void handleUncaughtException(Thread thread, Throwable e)
    {
        mobileLogger.logErrorEvent(this, "handleUncaughtException: " + e.getMessage());
        defaultUncaughtExceptionHandler.uncaughtException(thread, e);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mobileLogger = DependencyFactory.makeMobileLogger();

        PSAnalyticsOptions psAnalyticsOptions = new PSAnalyticsOptions(FirebaseApp.getInstance(), FirebaseAnalytics.getInstance(this));
        analyticsManager = new PSAnalyticsManager(psAnalyticsOptions);

        // The current default is saved before it is replaced; doing these in the other order would
        // save this class's own handler, and handleUncaughtException would then call itself.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    @Override
    protected MobileAnalyticsManager getMobileAnalyticsManager()
    {
        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.US_EAST_1
        );

        // getOrCreateInstance hands back an existing manager if one was already made, so repeated
        // calls do not build new ones.
        return MobileAnalyticsManager.getOrCreateInstance(
                getApplicationContext(),
                "YOUR_MOBILE_ANALYTICS_APP_ID",
                Regions.US_EAST_1,
                cognitoProvider
        );
    }

    /**
     * Returns the same app ID string that is passed to getOrCreateInstance above.
     */
    protected String getAnalyticsAppId()
    {
        return "YOUR_MOBILE_ANALYTICS_APP_ID";
    }

    protected String getAnalyticsIdentityPoolId()
    {
        return "YOUR_COGNITO_IDENTITY_POOL_ID";
    }
}
