package com.mivalin.nemofive.sync;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;


/**
 * Client of the central sign-in service. It checks a user, password and token and tells which
 * server, license and names belong to the user:
 * GET https://{server}/parse/login?username=..&password=..&token=.. answers 200 with the
 * UserAccount as JSON, or another status (401 for a wrong user, password or token).
 */
public class ParseServerAuthenticate {
    private static final String TAG = ParseServerAuthenticate.class.getSimpleName();

    /**
     * Host of the sign-in service, "start.example" or "testenv.example".
     */
    public static String server = "start.example";

    private static final int CONNECT_TIMEOUT_MILLIS = 20000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    /**
     * What the sign-in service knows of a user; every field goes into the account's user data
     * under its upper-case name.
     */
    public static class UserAccount {
        public String server;
        public String licensekey;
        public String token;
        public String firstname;
        public String lastname;
        public String email;
    }

    /**
     * Returns the user's account, or null when the service refuses the credentials. Connection
     * failures are thrown.
     */
    public UserAccount userSignIn(String user, String pass, String token) throws IOException {
        URL url = new URL(Utils.scheme + server + "/parse/login"
                + "?username=" + encode(user)
                + "&password=" + encode(pass)
                + "&token=" + encode(token));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogInstrumentation.w(TAG, "Sign-in refused, status " + code);
                return null;
            }

            try (InputStream stream = connection.getInputStream();
                 Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, UserAccount.class);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
