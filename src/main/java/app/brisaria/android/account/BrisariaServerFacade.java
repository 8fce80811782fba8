/*
 * Wraps the app's calls to its account server: login, signup, logout, profile image, e-mail,
 * settings and comment requests, plus the feed pointer and an app-config check. Every sign-in and
 * sign-up path ends in getDataWithJwt, which turns a JWT into a positional String array laid out
 * by the *_POS constants. The private helpers getHttpGet, getHttpPost, getHttpPut and httpPatch
 * each create a new DefaultHttpClient per call, put client_id into the query, add a Bearer header
 * when given a non-empty JWT, and rethrow execution failures as a plain Exception with a
 * "Connection error:" message. Those requests are synchronous, which is why refreshTokens and
 * setFeedPointer wrap their calls in an AsyncTask.
 */
package app.brisaria.android.account;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.brisaria.android.activity.AuthenticateActivity;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.feed.FeedManager;

import com.android.volley.toolbox.HttpClientStack;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.brisaria.sdk.login.MAPLoginManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to facade server type
 */

public class BrisariaServerFacade{
    private static final String TAG = BrisariaServerFacade.class.getName();
    /**
     * Indexes into the six-element array built by getDataWithJwt: {jwt, upload token, username,
     * email, organizations JSON, user key}. Any change to these indexes must match the array
     * literal at the end of getDataWithJwt, and refreshTokens reads its stored values through
     * them.
     */
    public static final int JWT_TOKEN_POS=0;
    public static final int UPLOAD_TOKEN_POS=1;
    public static final int USERNAME_POS=2;
    public static final int EMAIL_POS=3;
    public static final int ORGANIZATIONS_POS=4;
    public static final int USER_UUID_POS=5;
    // Fallback signup requirements used when the server cannot be reached
    public static String usernamePasswordValidations="{\"password\":{\"must_match\":3,\"minimum_length\":8,\"maximum_length\":30,\"validations\":[{\"expression\":\".*[a-z]\",\"failure_message\":\"doesn't have any lowercase characters\",\"id\":\"0\"},{\"expression\":\".*[A-Z]\",\"failure_message\":\"doesn't have any uppercase characters\",\"id\":\"1\"},{\"expression\":\".*[0-9]\",\"failure_message\":\"doesn't have any digits\",\"id\":\"2\"},{\"expression\":\".*[^a-zA-Z0-9]\",\"failure_message\":\"doesn't have any non-alphanumeric characters\",\"id\":\"3\"}]}"
                                                            + ",\"username\":{\"must_match\":1,\"minimum_length\":3,\"maximum_length\":15,\"validations\":[{\"expression\":\"^[a-zA-Z0-9]*$\",\"failure_message\":\"cannot contain non alphanumeric characters\",\"id\":\"1\"}]}}";

    /**
     * The bearer token comes from MAPLoginManager's current user rather than from the account's
     * stored user data; logOut, getCommentsForImage, setFeedPointer and updateEmail all
     * authenticate with this value.
     */
    public static String getJwt(Context context) {
        Account account = BrisariaAccountManager.getInstance().getAccount(context);
        String authToken=MAPLoginManager.getInstance().getCurrentUser(context).getAccessToken();
        BrisariaAccountManager.getInstance().getAccountManager().getUserData(account, "PARAM_EMAIL");
        return authToken;
    }

    /**
     * Logs in again in the background with the account's stored password and writes the fresh JWT,
     * upload token, username and email into the account, and the organizations JSON through
     * Utils.saveOrganizations. The password is read on the calling thread and passed with the
     * email to execute, so doInBackground sees them as emailPassword[0] and [1]. Any failure is
     * only printed, leaving the previously stored values untouched.
     */
    public static void refreshTokens(final Context context, final Account finalMAccount, final String email) {
        BrisariaLogger.d(TAG,"refreshing tokens");
        final String password=BrisariaAccountManager.getInstance().getAccountManager().getPassword(finalMAccount);
        new AsyncTask<String, Void, String> () {
            @Override
            protected String doInBackground(String... emailPassword) {
                // getTokensEmailPwd is an instance method, so a throwaway instance is needed
                // inside the static context.
                BrisariaServerFacade mp=new BrisariaServerFacade();
                try {
                    String[] tokensEmailPwd = mp.getTokensEmailPwd(emailPassword[0], emailPassword[1]);
                    // The JWT is stored twice: as the account's auth token of type "Full access"
                    // and as PARAM_JWT_TOKEN user data.
                    BrisariaAccountManager.getInstance().getAccountManager().setAuthToken(finalMAccount, "Full access", tokensEmailPwd[JWT_TOKEN_POS]);
                    BrisariaAccountManager.getInstance().getAccountManager().setUserData(finalMAccount, "PARAM_JWT_TOKEN", tokensEmailPwd[JWT_TOKEN_POS]);
                    BrisariaAccountManager.getInstance().getAccountManager().setUserData(finalMAccount, "PARAM_UPLOAD_TOKEN", tokensEmailPwd[UPLOAD_TOKEN_POS]);
                    BrisariaAccountManager.getInstance().getAccountManager().setUserData(finalMAccount, "PARAM_USERNAME", tokensEmailPwd[USERNAME_POS]);
                    // getTokensEmailPwd passes no email to getDataWithJwt, so the EMAIL_POS value
                    // written here is null.
                    BrisariaAccountManager.getInstance().getAccountManager().setUserData(finalMAccount, "PARAM_EMAIL", tokensEmailPwd[EMAIL_POS]);
                    Utils.saveOrganizations(context, tokensEmailPwd[ORGANIZATIONS_POS]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }
        }.execute(email, password);
    }

    /**
     * Makes three sequential authenticated GETs: /me gives username and key, the key selects
     * /users/{key}/upload_tokens whose images_hash becomes the upload token, and /me/organizations
     * gives a JSON array kept in its string form. Status codes are only logged; a body that is not
     * the expected JSON makes the JSONObject/JSONArray constructor or getString throw, and that
     * exception propagates. The varargs email lets callers omit it, which leaves the EMAIL_POS
     * slot null.
     */
    public static String[] getDataWithJwt(String jwt,String... email) throws Exception {
        String[] sa=null;
        ArrayList<NameValuePair> nparr = new ArrayList<NameValuePair>();
        HttpResponse responses = getHttpGet(Utils.HTTPS_A_BRISARIA_COM_V3 + "/me", nparr, jwt);
        int responseStatusCode = responses.getStatusLine().getStatusCode();
        BrisariaLogger.d(TAG, "getDataWithJwt: " + responseStatusCode);
        JSONObject myObject = new JSONObject(EntityUtils.toString(responses.getEntity()));
        String username = myObject.getString("username");
        String uuid=myObject.getString("key");

        // getHttpGet appended client_id to this shared list, so it is cleared before reuse;
        // without this each later request would carry client_id once more.
        nparr.clear();
        // Fetch the upload token of the user
        HttpResponse uploadhashResponse = getHttpGet(Utils.HTTPS_A_BRISARIA_COM_V3 + "/users/"+uuid+"/upload_tokens", nparr, jwt);
        int getuploadTokenStatusCode = uploadhashResponse.getStatusLine().getStatusCode();
        BrisariaLogger.d(TAG, "getuploadTokenStatusCode: " + getuploadTokenStatusCode);
        JSONObject uploadObject = new JSONObject(EntityUtils.toString(uploadhashResponse.getEntity()));
        String uploadToken = uploadObject.getString("images_hash");
        nparr.clear();
        HttpResponse organizationsResponse = getHttpGet(Utils.HTTPS_A_BRISARIA_COM_V3 + "/me/organizations", nparr, jwt);
        int organizationsResponseStatusCode = organizationsResponse.getStatusLine().getStatusCode();
        BrisariaLogger.d(TAG, "organizationsResponseStatusCode: " + organizationsResponseStatusCode);
        // The organizations response must be a top-level JSON array, not an object.
        JSONArray organizationsObject = new JSONArray(EntityUtils.toString(organizationsResponse.getEntity()));
        String organizations=organizationsObject.toString();
        sa= new String[]{jwt, uploadToken, username,email!=null && email.length>0?email[0]:null,organizations,uuid};
        return sa;
    }

    /**
     * Passing a null parameter list means getHttpGet sends /me/logout without any query string;
     * the status line is returned for the caller to judge.
     */
    public static StatusLine logOut() throws Exception{
        StatusLine statusLine=null;
        HttpResponse responses = getHttpGet(Utils.HTTPS_A_BRISARIA_COM_V3 + "/me/logout", null, getJwt(BrisariaApplication.getAppContext()));
        statusLine = responses.getStatusLine();

        return statusLine;
    }
    /**
     * Sends map as a JSON body, with client_id added both as a body property and as a query
     * parameter, so the caller's JsonObject gains a client_id entry. An empty jwt, as signUp and
     * getTokensEmailPwd pass, sends no Authorization header and skips the 401 redirect, so a
     * rejected login returns its 401 response to the caller.
     */
    private static HttpResponse getHttpPost(URI uri,JsonObject map,String jwt) throws Exception {
        HttpResponse result=null;

        map.addProperty("client_id", BrisariaApplication.ANDROID_CLIENT_ID);
        HttpClient httpclient = new DefaultHttpClient();
        // The query is appended by string concatenation, so uri must not already carry a query
        // string; for example a /login address becomes /login?client_id=<id>.
        uri=new URI(uri+"?client_id="+BrisariaApplication.ANDROID_CLIENT_ID);
        HttpPost httppost = new HttpPost(uri);
        BrisariaLogger.d(TAG, String.format("getHttpPost: %s", uri));
        if (jwt!=null && jwt.length()>0)
            httppost.setHeader("Authorization", "Bearer " + jwt);
        httppost.setHeader("Content-Type", "application/json");
        String strEntity=map.toString();
        httppost.setEntity(new StringEntity(strEntity, "UTF-8"));

        try {
            result = httpclient.execute(httppost);
            int statusCode = result.getStatusLine().getStatusCode();
            if (statusCode==401 && jwt!=null && jwt.length()>0){
                BrisariaApplication.getAppContext().startActivity(new Intent(BrisariaApplication.getAppContext(), AuthenticateActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        } catch (Exception e) {
            String error = "Connection error: " + e.getMessage();
            e.printStackTrace();
            throw new Exception(error);
        }
        return result;
    }
    /**
     * Adds client_id to nparr, which must therefore be non-null and mutable, sends the list as a
     * form-encoded body and repeats client_id in the query. Unlike getHttpGet and getHttpPost, any
     * 401 here opens AuthenticateActivity even when no token was given.
     */
    private static HttpResponse getHttpPut(URI uri, List<NameValuePair> nparr,String jwt) throws Exception {
        HttpResponse result=null;

        nparr.add(new BasicNameValuePair("client_id", BrisariaApplication.ANDROID_CLIENT_ID));

        HttpClient httpclient = new DefaultHttpClient();
        uri=new URI(uri+"?client_id="+BrisariaApplication.ANDROID_CLIENT_ID);
        HttpPut httpput = new HttpPut(uri);
        BrisariaLogger.d(TAG, String.format("getHttpPost: %s", uri));
        if (jwt!=null && jwt.length()>0)
            httpput.setHeader("Authorization", "Bearer " + jwt);

        httpput.setEntity(new UrlEncodedFormEntity(nparr));

        try {
            result = httpclient.execute(httpput);
            int statusCode = result.getStatusLine().getStatusCode();
            if (statusCode==401){
                BrisariaApplication.getAppContext().startActivity(new Intent(BrisariaApplication.getAppContext(), AuthenticateActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        } catch (Exception e) {
            String error = "Connection error: " + e.getMessage();
            e.printStackTrace();
            throw new Exception(error);
        }
        return result;
    }
    /**
     * Sends {"user_segment":{"interest":<interest>}} as a JSON body using the PATCH request class
     * from Volley's HttpClientStack. client_id reaches the server only through the query string,
     * because the JSON body holds just the user_segment object.
     */
    private static HttpResponse httpPatch(String uri, Integer interest ,String jwt) throws Exception {
        HttpResponse result=null;

        List<NameValuePair> nparr =new ArrayList<NameValuePair>();
        nparr.add(new BasicNameValuePair("client_id", BrisariaApplication.ANDROID_CLIENT_ID));

        HttpClient httpclient = new DefaultHttpClient();
        uri=uri+"?client_id="+BrisariaApplication.ANDROID_CLIENT_ID;
        HttpClientStack.HttpPatch httpput = new HttpClientStack.HttpPatch(uri);
        BrisariaLogger.d(TAG, String.format("getHttpPost: %s", uri));
        if (jwt!=null && jwt.length()>0)
            httpput.setHeader("Authorization", "Bearer " + jwt);

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JSONObject json = new JSONObject();
        JSONObject json1 = new JSONObject();
        json1.accumulate("interest", interest);
        json.accumulate("user_segment", json1);
        StringEntity se = new StringEntity(json.toString());
        se.setContentType("application/json");
        httpput.setEntity(se);

        try {
            result = httpclient.execute(httpput);
            int statusCode = result.getStatusLine().getStatusCode();
            if (statusCode==401){
                BrisariaApplication.getAppContext().startActivity(new Intent(BrisariaApplication.getAppContext(), AuthenticateActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        } catch (Exception e) {
            String error = "Connection error: " + e.getMessage();
            e.printStackTrace();
            throw new Exception(error);
        }
        return result;
    }

    /**
     * With a non-null nparr, client_id is appended to the caller's list and the whole list is
     * URL-encoded into the query; for example [osm_access=a, osm_access_secret=b] gives
     * uri?osm_access=a&osm_access_secret=b&client_id=<id>. With null the uri is requested
     * unchanged and gets no client_id. Any exception from execute is replaced by a plain
     * Exception, so callers cannot tell its original type.
     */
    private static HttpResponse getHttpGet(String uri, List<NameValuePair> nparr, String jwt) throws Exception {
        HttpResponse result=null;
        if (nparr!=null)
            nparr.add(new BasicNameValuePair("client_id", BrisariaApplication.ANDROID_CLIENT_ID));

        HttpClient httpclient = new DefaultHttpClient();
        if (nparr!=null) {
            String nparrString = URLEncodedUtils.format(nparr, "utf-8");
            // The query may carry login tokens, so only the base address is logged
            BrisariaLogger.d(TAG, String.format("getHttpGet: %s", uri));
            uri = uri + "?" + nparrString;
        }
        HttpGet httppost = new HttpGet(uri);
        if (jwt!=null && jwt.length()>0)
            httppost.setHeader("Authorization", "Bearer " + jwt);
        try {
            result = httpclient.execute(httppost);
            int statusCode = result.getStatusLine().getStatusCode();
            // A 401 to a request made with a token opens the login screen but still returns the
            // response to the caller. The activity is started from the application context, which
            // is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required.
            if (statusCode==401 && jwt!=null && jwt.length()>0){
                BrisariaApplication.getAppContext().startActivity(new Intent(BrisariaApplication.getAppContext(), AuthenticateActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        } catch (Exception e) {
            String error = "Connection error: " + e.getMessage();
            e.printStackTrace();

            throw new Exception(error);
        }
        return result;
    }

    /**
     * Returns the raw comments body only for a 200 response. A failed request becomes an
     * IOException with the original as cause; any other status closes the entity stream to release
     * the connection and throws with the reason phrase.
     */
    public static String getCommentsForImage(String imageKey,Context context) throws IOException {
        String serviceUrl = Utils.HTTPS_A_BRISARIA_COM_V3 + "/images/"+imageKey+"/comments";
        HttpResponse response = null;
        try {
            response = getHttpGet(serviceUrl, new ArrayList<NameValuePair>(),getJwt(context));
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        }
        StatusLine statusLine = response.getStatusLine();
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            // ByteArrayOutputStream.toString decodes with the platform default charset, not the
            // charset declared by the response.
            String responseString = out.toString();
            out.close();
            return responseString;
        } else{
            //Closes the connection.
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    /**
     * Fires a background PUT to FeedManager.OFFSET_FEED_URL whose form body holds only client_id;
     * the response is discarded and errors are only printed, so callers receive no result or
     * failure signal.
     */
    public static void setFeedPointer(final Context context){

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    final ArrayList<NameValuePair> nvParr = new ArrayList<>();
                    getHttpPut(new URI(FeedManager.OFFSET_FEED_URL),nvParr,getJwt(context));
                } catch (Exception pE) {
                    pE.printStackTrace();
                }
                return null;
            }
        }.execute();
    }


    /**
     * Each userSignUp* method packs its fields into a JsonObject and delegates to signUp. Every
     * variant sets "email" because signUp reads that property from the same object after a 200.
     */
    public String[] userSignUpEmail(String username, String email, String password) throws Exception {
        JsonObject gsonObj =new JsonObject();
        gsonObj.addProperty("username", username);
        gsonObj.addProperty("email", email);
        gsonObj.addProperty("password", password);
        return signUp(gsonObj);
    }

    public String[] userSignUpFacebookToken(String username, String facebookToken, String email) throws Exception {
        JsonObject gsonObj =new JsonObject();
        gsonObj.addProperty("username", username);
        gsonObj.addProperty("facebook_access_token", facebookToken);
        gsonObj.addProperty("email",email);
        return signUp(gsonObj);
    }

    public String[] userSignUpOSMId(String username, String email, String osm_access, String osm_access_secret) throws Exception {
        BrisariaLogger.d(TAG,"SIGNUP_OSM signup");
        JsonObject gsonObj =new JsonObject();
        gsonObj.addProperty("username", username);
        gsonObj.addProperty("email", email);
        gsonObj.addProperty("osm_access", osm_access);
        gsonObj.addProperty("osm_access_secret", osm_access_secret);
        return signUp(gsonObj);
    }

    public String[] userSignUpGoogle(String username, String email, String id_token) throws Exception {
        BrisariaLogger.d(TAG,"Google signup");
        JsonObject gsonObj =new JsonObject();
        gsonObj.addProperty("username", username);
        gsonObj.addProperty("email", email);
        gsonObj.addProperty("google_id_token", id_token);
        return signUp(gsonObj);
    }

    public static SignupRequirements getSignupRequirements(){
        String reqValidForUsernamePassword = usernamePasswordValidations;
        HttpResponse response;
        ArrayList<NameValuePair> nvp=new ArrayList<>();
        try {
            response = getHttpGet(Utils.HTTPS_A_BRISARIA_COM_V3 + "/auth/signup_requirements", nvp, null);
            int responseStatusCode = response.getStatusLine().getStatusCode();
            BrisariaLogger.d(TAG, "getSignupRequirements: " + responseStatusCode);
            JSONObject myObject = new JSONObject(EntityUtils.toString(response.getEntity()));
            reqValidForUsernamePassword=new String(myObject.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // keep the built-in requirements
        }
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SignupRequirements oauthData = gson.fromJson(reqValidForUsernamePassword, SignupRequirements.class);
        return oauthData;
    }
    /**
     * Reads old_app_enabled from appconfig.json at the host named by the brisaria.server system
     * property, or the default address when that is unset. A null parameter list means no
     * client_id is sent. If the request or parse throws, it returns true exactly when
     * Utils.isOnline reports the device offline.
     */
    public static boolean blockUpload(){
        HttpResponse response;
        try {
            response = getHttpGet(System.getProperty("brisaria.server", "https://www.brisaria.com") + "/appconfig.json", null, null);
            int responseStatusCode = response.getStatusLine().getStatusCode();
            BrisariaLogger.d(TAG, "getSignupRequirements: " + responseStatusCode);
            JSONObject myObject = new JSONObject(EntityUtils.toString(response.getEntity()));
            return myObject.getBoolean("old_app_enabled");
        } catch (Exception e) {
            // fall back to the connectivity state
        }
        return !Utils.isOnline(BrisariaApplication.getAppContext());
    }
    /**
     * Delegates to getTokensEmailPwd, so the result follows the *_POS layout with a null email
     * slot.
     */
    public String[] userSignInWithEmailPwd(String user, String password) throws Exception {
        BrisariaLogger.d(TAG, "User sign in");
        return getTokensEmailPwd(user, password);
    }

    /**
     * POSTs the sign-up fields to /signup with no token. A 200 body's token field is expanded
     * through getDataWithJwt together with the email taken back from gsonObj; 400 and 401 throw
     * the server's message field; any other status throws a retry message, e.g. 500 gives "Could
     * not sign up. Please retry later. Error: 500".
     */
    private String[] signUp(JsonObject gsonObj) throws Exception{
        HttpResponse result=getHttpPost(new URI(Utils.HTTPS_A_BRISARIA_COM_V3+"/signup"), gsonObj, "");
        StatusLine pStatusLine = result.getStatusLine();
        BrisariaLogger.d(TAG,"sign up: "+pStatusLine);
        int statusCode=pStatusLine.getStatusCode();
        String responseString = EntityUtils.toString(result.getEntity());
        // A successful response carries the token, so only error responses are logged
        if (statusCode != 200)
            BrisariaLogger.d(TAG,"sign up: "+responseString);
        String errmsg=result.getStatusLine().getStatusCode()+"";
        String[] ret=null;
        String message="";


        // The body is read into responseString once, before the switch, because an HTTP entity
        // stream can be consumed only once and each case needs it.
        switch(statusCode) {
            case 200:
                JSONObject jSONObject = new JSONObject(responseString);
                String authToken=null;
                    authToken = jSONObject.getString("token");
                BrisariaLogger.d(TAG, "sign_up authToken received");
                // By this point gsonObj also holds client_id, added by getHttpPost, but only the
                // email property is read here.
                ret= getDataWithJwt(authToken,gsonObj != null? gsonObj.get("email").getAsString():null);
                break;
            case 400:
            case 401:
                jSONObject = new JSONObject(responseString);
                // The cast requires the message field to be a JSON string; a numeric or nested
                // value would throw ClassCastException instead of the intended message.
                message = (String)jSONObject.get("message");
                BrisariaLogger.d(TAG,message+" "+statusCode);
                throw new Exception(message);
            default:
                message = "Could not sign up. Please retry later. Error: "+errmsg;
                BrisariaLogger.d(TAG,message+" "+statusCode);
                throw new Exception(message);
        }
        return ret;
    }


    /**
     * get authentication from facebook id
     * @param facebookAccessToken
     * @return jwt, upload token, username, email, organizations and user key
     *
     */
    public String[] getTokensWithFbId(String facebookAccessToken) throws NotAuthorizedException {

        // The access token travels as a GET query parameter ahead of client_id, as built by
        // getHttpGet inside getTokensFromId.
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("facebook_access_token", facebookAccessToken));
        return getTokensFromId(Utils.HTTPS_A_BRISARIA_COM_V3_AUTH + "facebook/mobile-login", nvp);
    }

    /**
     * get authentication from openstreetmap id
     * @param osm_access
     * @return jwt, upload token, username, email, organizations and user key
     *
     */
    public String[] getTokensWithOSMId(String osm_access, String osmAccessSecret) throws NotAuthorizedException {
        // Both credentials are sent as query parameters in the order added, then getTokensFromId
        // handles the response.
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("osm_access", osm_access));
        nvp.add(new BasicNameValuePair("osm_access_secret", osmAccessSecret));
        return getTokensFromId(Utils.HTTPS_A_BRISARIA_COM_V3_AUTH + "openstreetmap/mobile-login",nvp);

    }

    /**
     * Same flow as the other mobile-login getters: one query parameter, then getTokensFromId reads
     * the jwt field and expands it.
     */
    public String[] getTokensWithGoogleId(String g_id_token) throws NotAuthorizedException {
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("google_id_token", g_id_token));
        return getTokensFromId(Utils.HTTPS_A_BRISARIA_COM_V3_AUTH + "google/mobile-login",nvp);
    }

    /**
     * get authentication from email and password
     * @param email
     * @param password
     * @return jwt, upload token, username, email, organizations and user key
     *
     */
    public String[] getTokensEmailPwd(String email, String password) throws Exception {
        // Posts email and password as a JSON body to /login without a token. Only 401 is turned
        // into a user-facing exception; every other status falls through to parsing, where a body
        // lacking a token field makes getString throw JSONException. The token is expanded by
        // getDataWithJwt without an email, so EMAIL_POS in the result is null.
        HttpResponse result=null;
        URI uri=new URI(Utils.HTTPS_A_BRISARIA_COM_V3+"/login");
        JsonObject map =new JsonObject();
        map.addProperty("email", email);
        map.addProperty("password", password);
        result=getHttpPost(uri, map, "");

        StatusLine pStatusLine = result.getStatusLine();
        BrisariaLogger.d(TAG,"getTokensEmailPwd: "+pStatusLine);
        int statusCode=result.getStatusLine().getStatusCode();
        String errmsg=result.getStatusLine().getStatusCode()+"";
        // The body is consumed here, before the switch, so the connection is read out even on the
        // path that throws for 401.
        String responseString = EntityUtils.toString(result.getEntity());
        switch(statusCode){
            case 401:
                errmsg ="Could not log in. Please check your username/password";
                throw new Exception(errmsg);
            case 200:
                break;
            default:
                errmsg="Could not log in. "+errmsg;
                BrisariaLogger.d(TAG,errmsg);
        }

        String[] ret=null;

        JSONObject jSONObject = new JSONObject(responseString);
        String authToken=null;
        authToken=jSONObject.getString("token");
        ret= getDataWithJwt(authToken);
        return ret;
    }

    /**
     * Sends the single auth value as a query parameter through getTokensFromId, like the other
     * mobile-login getters.
     */
    public String[] getTokensWithArcgisId(String arcgisAuth) throws NotAuthorizedException {
        List<NameValuePair> nvp = new ArrayList<>();
        nvp.add(new BasicNameValuePair("arcgis_auth", arcgisAuth));
        return getTokensFromId(Utils.HTTPS_A_BRISARIA_COM_V3_AUTH + "arcgis/mobile-login",nvp);
    }
    /**
     * Downloads the large picture for fbId, re-encodes it as JPEG at quality 100 and PUTs it as
     * multipart data to /me with the given JWT. Every failure is printed and swallowed, including
     * the NullPointerException from compress when BitmapFactory.decodeStream returns null for a
     * non-image response, so the caller gets no signal.
     */
    public void setProfileImage(String fbId,String jwt){
        Bitmap bitmap = null;
        ByteArrayOutputStream bos = null;
        try {
            URL imageURL = new URL("https://graph.facebook.com/"+ fbId +"/picture?type=large");
            InputStream imageStream = imageURL.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(imageStream);
            } finally {
                imageStream.close();
            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Only the connect timeout is set on this dedicated client; since it bypasses
            // getHttpPut, a 401 here does not open AuthenticateActivity.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            httpClient.setParams(httpParameters);

            URI uriForHttpPut=new URI(Utils.HTTPS_A_BRISARIA_COM_V3+"/me?client_id="+BrisariaApplication.ANDROID_CLIENT_ID);

            HttpPut httpput = new HttpPut(uriForHttpPut);
            if (jwt!=null && jwt.length()>0)
                httpput.setHeader("Authorization", "Bearer " + jwt);
            bos=new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] byteArray = bos.toByteArray();
                bos.close();
            MultipartEntityBuilder builder=MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            // filename and Content-Type are sent as separate text parts beside the binary "file"
            // part, not as headers of that part.
            builder.addTextBody("filename","avatar.jpg");
            builder.addTextBody("Content-Type","image/jpeg");
            builder.addBinaryBody("file",byteArray);
            httpput.setEntity(builder.build());
            HttpResponse httpResponse = httpClient.execute(httpput);
            String responseStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // bos may already be closed after compressing; closing a ByteArrayOutputStream again
            // has no effect, and any error here is ignored.
            if (bos!=null){
                try{
                    bos.close();
                }
                catch(Exception e){

                }
            }
        }

    }

    /**
     * Sends the interest value through httpPatch to /users/{key}/settings, where key fills the %s,
     * e.g. key abc gives .../users/abc/settings. The status is only logged, and the body must
     * parse as a JSON object or the call throws; nothing from it is returned.
     */
    public void patchUserSettings(Integer interest, String key, String jwt) throws Exception {
        HttpResponse result=null;
        result=httpPatch(String.format(Utils.HTTPS_A_BRISARIA_COM_V3+"/users/%s/settings", key), interest, jwt);
        int responseStatusCode = result.getStatusLine().getStatusCode();
        BrisariaLogger.d(TAG, "patchUserSettings: " + responseStatusCode);

        JSONObject myObject = new JSONObject(EntityUtils.toString(result.getEntity()));
    }

    public UserSettings getUserSettings(String key, String jwt) throws Exception {
        ArrayList<NameValuePair> nvp = new ArrayList<>();
        HttpResponse response = getHttpGet(String.format(Utils.HTTPS_A_BRISARIA_COM_V3+"/users/%s/settings", key), nvp, jwt);
        int responseStatusCode = response.getStatusLine().getStatusCode();
        BrisariaLogger.d(TAG, "getUserSettings: " + responseStatusCode);
        JSONObject myObject = new JSONObject(EntityUtils.toString(response.getEntity()));
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String reqValidForUsernamePassword=new String(myObject.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        UserSettings oauthData = gson.fromJson(reqValidForUsernamePassword, UserSettings.class);
        return oauthData;
    }

    /**
     * Shared by the social-login getters: GETs the service with the given parameters and no token,
     * reads the "jwt" field (signUp and getTokensEmailPwd read "token"), and expands it through
     * getDataWithJwt with no email. Every exception, including the NotAuthorizedException thrown
     * for a 401 inside the try, is rewrapped into one generic NotAuthorizedException with the
     * original as cause.
     */
    private String[] getTokensFromId(String service, List<NameValuePair> nvp) throws NotAuthorizedException {
        HttpResponse result;
        String responseString = null;
        String[] ret=null;
        try {
            result = getHttpGet(service, nvp, "");
            int statusCode = result.getStatusLine().getStatusCode();
            BrisariaLogger.d(TAG, String.format("getTokensWithId %s", statusCode));
            String errmsg = result.getStatusLine().getStatusCode() + "";
            switch (statusCode) {

                case 401:
                    errmsg = "Could not log in. Please check your username/password";
                    throw new NotAuthorizedException(errmsg);
                case 200:
                    break;
                default:
                    errmsg = "Could not log in. " + errmsg;
                    BrisariaLogger.d(TAG, errmsg);
            }
            responseString = EntityUtils.toString(result.getEntity());
            JSONObject jSONObject = new JSONObject(responseString);
            BrisariaLogger.d(TAG, "resulting JSON received");
            String authToken = jSONObject.getString("jwt");
            ret = getDataWithJwt(authToken);
        } catch (Exception e) {
            throw new NotAuthorizedException("Could not log in. Please check your username/password", e);
        }
        if (ret == null || ret.length == 0)
            throw new NotAuthorizedException("Couldn't log in properly");
        return ret;
    }

    /**
     * POSTs the new email as JSON to /me/email with the current user's JWT and returns the
     * response without checking it, so callers must inspect the status; a 401 also opens
     * AuthenticateActivity through getHttpPost.
     */
    public HttpResponse updateEmail(String email) throws Exception {
        HttpResponse result=null;
        URI uri=new URI(Utils.HTTPS_A_BRISARIA_COM_V3+"/me/email");
        JsonObject map =new JsonObject();
        map.addProperty("email", email);
        result=getHttpPost(uri, map, getJwt(BrisariaApplication.getAppContext()));
        return result;
    }
}
