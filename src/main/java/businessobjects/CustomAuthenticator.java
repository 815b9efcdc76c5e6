package businessobjects;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class CustomAuthenticator extends Authenticator {
		// Counter for setting number of login retries
		public final static int RETRIES = 3;
		/**
		 * This is static, so all instances share one count, and creating any instance refills it.
		 */
		private static int mRetriesLeft;

		public CustomAuthenticator() {
			super();
			mRetriesLeft = RETRIES;
		}
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
        	LogInstrumentation.i(getClass().getName(), "getPasswordAuthentication() - mCounter: " + mRetriesLeft);
			PasswordAuthentication ret;
			
			// Each challenge uses one try. After three tries, or once logged off, returning null
			// stops the prompting, and the counter refills for the next request.
			if(mRetriesLeft > 0 && !Utils.loggedoff) {

				// Decrease counter
				mRetriesLeft--;

				// Return login name and password
				ret = new PasswordAuthentication(Utils.username, Utils.password.toCharArray());
			} else {
				if(Utils.loggedoff) {
		        	LogInstrumentation.w(getClass().getName(), "Logged off");
					// Restore retries counter
					mRetriesLeft = RETRIES;
				} else {
		        	LogInstrumentation.w(getClass().getName(), "No more retries. Returning null");
					// Restore retries counter
					mRetriesLeft = RETRIES;
				}
				ret = null;
			}
			return ret;
		}
		
		// Reset counter to start value
		public static void reset() {
			mRetriesLeft = RETRIES;
		}
	}
