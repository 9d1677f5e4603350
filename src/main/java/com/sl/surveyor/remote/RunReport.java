/*
 * Command-line client that logs into the web application at /surveyor through its form login and
 * asks it to run one report view. run parses the options into fields, then makes four HTTP
 * requests in a fixed order. First a GET of index.jsp obtains a JSESSIONID cookie, then a POST of
 * the credentials to j_security_check must return 303 and a session id. Next a GET of index.jsp
 * with that id must return 302, and finally a GET of index.zul carries category, view, the extra
 * arguments and run=true. Each request uses its own connection, and only the session id string
 * passes between steps.
 */
package com.sl.surveyor.remote;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RunReport
{
    /**
     * Filled by parseCommandLine. The strings stay null and port stays 0 until given, which is how
     * missing required options are detected.
     */
    private String server = null;
    private int port = 0;
    private String password = null;
    private String category = null;
    private String view = null;
    /**
     * Raw --arguments text, parsed into argumentsMap only after the required options are confirmed
     * present.
     */
    private String arguments = "";
    /**
     * Defaults to https; --http switches every request to plain http.
     */
    private String protocol = "https";
    private String user = null;
    private boolean verbose = false;
                
    /**
     * Extra report parameters appended to the report URL. HashMap iteration order is unspecified,
     * so their order in the URL may differ from the command line.
     */
    private Map<String,String> argumentsMap = new HashMap<>();

    /**
     * Splits arguments on ; and each piece on =, keeping only pieces with exactly one name and one
     * value. For "region=West;size=10" it stores two entries. "a=b=c" and "a=" (split drops the
     * trailing empty part) are reported on stderr and skipped. A repeated name keeps its last
     * value.
     */
    private boolean parseArguments()
    {
        boolean status = true;
        
        if (null != arguments && !arguments.isEmpty())
        {
            String[] pairs = arguments.split(";");
            
            for (String pair : pairs)
            {
                String nameValue[] = pair.split("=");
                
                if (nameValue.length != 2)
                    System.err.println("Invalid name=value argument: \"" + pair + "\"");
                else
                    argumentsMap.put(nameValue[0], nameValue[1]);
            }
        }
        
        return status;
    }

    /**
     * Walks the options in order, consuming the following element for each option that takes a
     * value. An unknown option, a missing value or a bad port breaks the loop early, which leaves
     * i below args.length, so the result is false and the required-option check never runs.
     */
    private boolean parseCommandLine(String[] args)
    {
        int i = 0;
        
        for (; i < args.length; i++)
        {
            String arg = args[i];
            
            if ("--server".equalsIgnoreCase(arg))
            {
                // Guards the ++i read, so a trailing --server with no value cannot index past the
                // end of the array; the other valued options repeat this guard.
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --server command-line argument");
                    break;
                }
                else
                    server = args[++i];
            }
            else if ("--port".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --port command-line argument");
                    break;
                }
                else
                {
                    String portNumber = args[++i];
                    
                    try
                    {
                        // The port must parse as an int greater than zero; "0", "-5" and "abc" all
                        // end parsing with an error.
                        port = Integer.parseInt(portNumber);

                        if (port <= 0)
                        {
                            System.err.println("\nInvalid port number: " + portNumber);
                            break;
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        System.err.println("\nInvalid port number: " + portNumber);
                        break;
                    }
                }
            }
            else if ("--user".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --user command-line argument");
                    break;
                }
                else
                    user = args[++i];
            }
            else if ("--password".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --password command-line argument");
                    break;
                }
                else
                    password = args[++i];
            }
            else if ("--category".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --category command-line argument");
                    break;
                }
                else
                    category = args[++i];
            }
            else if ("--view".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --view command-line argument");
                    break;
                }
                else
                    view = args[++i];
            }
            else if ("--arguments".equalsIgnoreCase(arg))
            {
                if (i + 1 >= args.length)
                {
                    System.err.println("\nMissing --arguments command-line argument");
                    break;
                }
                else
                    arguments = args[++i];
            }
            else if ("--http".equalsIgnoreCase(arg))
                protocol = "http";
            else if ("--verbose".equalsIgnoreCase(arg))
                verbose = true;
            else
            {
                // Option names match case-insensitively, so --SERVER is accepted. Any other token,
                // including a stray value, stops parsing.
                System.err.println("\nUnknown argument: " + arg);
                break;
            }
        }
        
        boolean status = false;
        
        // Reached only when every element was consumed without error.
        if (i == args.length)
        {
            // Ensure the required arguments are present
            status = (null != server && port > 0 && null != password && null != category && null != view);
            
            if (status)
            {
                // Default user name same as password when missing. Parse arguments.
                if (null == user) user = password;
                // The user is defaulted before the arguments are parsed, so a run without --user
                // logs in with the password as the user name.
                status = parseArguments();
            }
            else
            {
                String missingArg = "";
                
                // Only the first missing option in this order is reported. The port is tested
                // against 0 because a non-positive value would already have ended the loop.
                if (null == server) missingArg = "--server";
                else if (0 == port) missingArg = "--port";
                else if (null == password) missingArg = "--password";
                else if (null == category) missingArg = "--category";
                else if (null == view) missingArg = "--view";

                System.err.println("\nMissing " + missingArg + " command-line argument");
            }
        }

        return status;
    }
    
    /**
     * run prints this whenever parseCommandLine returns false, after the specific error message.
     */
    private void displayCommandLine()
    {        
        System.out.println("usage : RunReport --server <host> --port <port>");
        System.out.println("                  [--user <name>] --password <password>");
        System.out.println("                  --category <category> --view <view>");
        System.out.println("                  [--arguments <arg-string>] [--http] [--verbose]\n");
        System.out.println("        The <password> will be used for the user <name> when missing");
        System.out.println("        The <arg-string> should be a semicolon-separated list of name=value pairs");
        System.out.println("        All requests default to HTTPS unless overridden with --http flag");
        System.out.println("        Verbose output is disabled unless overridden with --verbose flag");
    }
    
    private void logCommandLineOptions()
    {
        if (verbose)
        {
            System.out.println("\nCommand-Line Options");
            System.out.println("--------------------");
            System.out.println("Protocol  : \"" + protocol + "\"");
            System.out.println("Server    : \"" + server + "\"");
            System.out.println("Port      : \"" + port + "\"");
            System.out.println("User      : \"" + user + "\"");
            // The password is masked here and in the verbose login body, while the JSESSIONID is
            // printed in full.
            System.out.println("Password  : \"********\"");
            System.out.println("Category  : \"" + category + "\"");
            System.out.println("View      : \"" + view + "\"");
            System.out.println("Arguments : \"" + arguments + "\"");
        }
    }
    
    /**
     * Changes only HTTPS connections. The socket factory comes from a TLS context initialised with
     * nulls, which makes it use the default key managers, trust managers and random source. A
     * failure is printed, and the connection keeps its existing factory.
     */
    private void setTrustManager(HttpURLConnection connection)
    {
        if (connection instanceof HttpsURLConnection)
        {
            try
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            catch (Exception exception)
            {
                System.err.println("Unable to set HTTPS trust manager: " + exception.getMessage());
            }
        }
    }
    
    private String buildInitialConnectionURLString()
    {
        // The context path /surveyor is fixed here and in the other URL builders; the redirection
        // request uses this same index.jsp address.
        String url = protocol + "://" + server + ":" + port + "/surveyor/index.jsp";   
        if (verbose) System.out.println("\nInitial Connection: " + url);

        return url;
    }
    
    /**
     * Scans every Set-Cookie header value for JSESSIONID= and returns the text up to the next ; or
     * to the end of the value. If several values carry it, the last one scanned wins. For
     * "JSESSIONID=ABC123; Path=/surveyor; HttpOnly" it returns ABC123, and it returns null when no
     * value has it. The null-key check skips the status line, which HttpURLConnection reports
     * under a null key.
     */
    private String getJSessionId(Map<String, List<String>> headerFields)
    {
        String jSessionIdValue = null;
        String jSessionIdStr = "JSESSIONID=";
        int jSessionIdStrLen = jSessionIdStr.length();
        
        for (String key : headerFields.keySet())
        {
            if (null != key)
            {
                if ("Set-Cookie".equalsIgnoreCase(key))
                {
                    List<String> values = headerFields.get(key);

                    for (String value : values) 
                    {
                        int startIndex = value.indexOf(jSessionIdStr);
                        
                        if (startIndex >= 0)
                        {
                            startIndex += jSessionIdStrLen;
                            int endIndex = value.indexOf(';', startIndex);
                            // Cookie without attributes has no terminating ';'
                            if (endIndex < 0) endIndex = value.length();
                            jSessionIdValue = value.substring(startIndex, endIndex);
                        }
                    }
                }
            }
        }
        
        return jSessionIdValue;
    }
    
    /**
     * Step one is an unauthenticated GET that only obtains the session cookie the login POST must
     * present; its response code is printed but not checked.
     */
    private String performInitialConnection() throws Exception
    {       
        //----------------------------
        // Setting up the Initial URL
        //----------------------------
        String initConnUrl = buildInitialConnectionURLString();
        URL obj = new URL(initConnUrl);
        
        //-------------------------
        // Create connection object
        //-------------------------
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        // Applied before getResponseCode, which is the call that opens the connection and sends
        // the request.
        setTrustManager(connection);
        
        //----------------------------
        // Adding the GET header items
        //----------------------------
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Connection", "keep-alive");

        //---------------------------
        // Sending the Initial GET URL
        //---------------------------
        int responseCode = connection.getResponseCode();
        System.out.println("Initial Connection Response: " + responseCode);
        
        //-----------------------------------------
        // Extract the current JSESSIONID for later
        //-----------------------------------------
        String jSessionIdValue = getJSessionId(connection.getHeaderFields());
        
        //----------------------------------------------
        // Disconnecting after initial URL GET operation
        //----------------------------------------------
        connection.disconnect();
        
        if (verbose) System.out.println("Initial Connection: Disconnected");

        //--------------------------------------------------------
        // Validate the extracted JSESSIONID for additional safety
        //--------------------------------------------------------
        if (null == jSessionIdValue) 
             throw new Exception("Unable to determine JSESSIONID cookie from initial request.");
        
        if (verbose) System.out.println("JSESSIONID=\"" + jSessionIdValue + "\"");
        
        // Never null here; run passes it straight to the login POST.
        return jSessionIdValue;
    }
    
    private String buildLoginRequestURLString()
    {
        String url = protocol + "://" + server + ":" + port + "/surveyor/j_security_check";
        if (verbose) System.out.println("\nLogin Request: " + url);

        return url;
    }
    
    /**
     * Step two posts the URL-encoded j_username and j_password form with the cookie from step one.
     * It returns the session id set by the response, which must also carry a 303. Because run
     * disables redirects, that 303 arrives here rather than being followed. A missing cookie is
     * reported before a wrong status code.
     */
    private String performLoginRequest(String jSessionIdValue) throws Exception
    {       
        //----------------------------
        // Setting up the login URL
        //----------------------------
        String url = buildLoginRequestURLString();
        URL obj = new URL(url);
        
        //-------------------------
        // Create connection object
        //-------------------------
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        setTrustManager(connection);

        //-----------------------------------------------------
        // Adding the POST header items: including Cookie request
        //-----------------------------------------------------
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionIdValue);
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        //-------------------------------------------------------------------------------------
        // Log-in form request body URL encoded parameters including user name and password
        //-------------------------------------------------------------------------------------
        String body = "j_username=" + encodeParameter(user) + "&j_password=" + encodeParameter(password);
        if (verbose)
        {
            System.out.println("Login Request Body: j_username=" + encodeParameter(user) + "&j_password=********");
            System.out.println("Using JSESSIONID=\"" + jSessionIdValue + "\"");
        }
        
        // getOutputStream refuses to give a writable stream unless doOutput is set first.
        connection.setDoOutput(true);
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        int bodyBytesLen = bodyBytes.length;
        
        // Content-Length is the UTF-8 byte count of the body, e.g. 26 for
        // j_username=a&j_password=bc.
        if (bodyBytesLen > 0)
        {
            String contentLength = Integer.toString(bodyBytesLen);
            connection.setRequestProperty("Content-Length", contentLength);
        
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.write(bodyBytes);
            writer.flush();
        }

        //-------------------------------------------------
        // Sending the Login Request and obtaining response
        //-------------------------------------------------
        int responseCode = connection.getResponseCode();
        // Printed even without --verbose, as are the response codes of the other three requests.
        System.out.println("Login Request Response: " + responseCode);
                
        //-------------------------------------
        // Extract the possibly new JSESSIONID
        //-------------------------------------
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        // The session id is read again because the server may issue a new one on login. A response
        // without a JSESSIONID cookie fails even if its code is 303.
        jSessionIdValue = getJSessionId(headerFields);
                
        //---------------------------------------------
        // Disconnecting after login Request operation
        //---------------------------------------------
        connection.disconnect();
        
        if (verbose) System.out.println("Login Request: Disconnected");

        //--------------------------------
        // Validate the extracted JSESSIONID
        //--------------------------------
        if (null == jSessionIdValue) 
             throw new Exception("Unable to determine JSESSIONID cookie from login request.");
        
        if (verbose) System.out.println("JSESSIONID=\"" + jSessionIdValue + "\"");
        
        //------------------------------------------------
        // Verify that successful 303 redirection occurred 
        //------------------------------------------------
        if (303 != responseCode)
            throw new Exception("Login Request did not return expected 303 redirection response");
        
        return jSessionIdValue;
    }
    
    private String buildRedirectionRequestURLString()
    {
        String url = protocol + "://" + server + ":" + port + "/surveyor/index.jsp";    
        if (verbose) System.out.println("\nRedirection Request: " + url);

        return url;
    }
    
    /**
     * Step three requests index.jsp with the logged-in session and requires a 302, which is again
     * seen rather than followed because redirects are disabled. Nothing from its response is kept.
     */
    private void performRedirectionRequest(String jSessionIdValue) throws Exception
    {
        //----------------------------
        // Setting up the redirect URL
        //----------------------------
        String url = buildRedirectionRequestURLString();
        URL obj = new URL(url);
        
        //-------------------------
        // Create connection object
        //-------------------------
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        setTrustManager(connection);
        
        //-------------------------------------------------------------
        // Adding the GET header items: including updated Cookie request
        //-------------------------------------------------------------
        connection.setRequestMethod("GET");
        // This is the id the login response returned; the report request reuses it unchanged.
        connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionIdValue);
        if (verbose) System.out.println("Using JSESSIONID=\"" + jSessionIdValue + "\"");
        connection.setRequestProperty("Connection", "keep-alive");

        //--------------------------------------------------
        // Sending the redirection request to the server URL
        //--------------------------------------------------
        int responseCode = connection.getResponseCode();
        System.out.println("Redirection Request Response: " + responseCode);
        
        //--------------------------------------------------
        // Disconnecting after redirection Request operation
        //--------------------------------------------------
        connection.disconnect();
        
        if (verbose) System.out.println("Redirection Request: Disconnected");
        
        //---------------------------------------------------------
        // Verify that successful 302 redirection occurred response
        //---------------------------------------------------------
        if (302 != responseCode)
            throw new Exception("Redirection Request did not return expected 302 redirection response");
    }

    /**
     * URL-encodes a value as UTF-8 and turns the + that URLEncoder uses for spaces into %20, so
     * "my view" becomes my%20view. If encoding fails, the value is returned unencoded.
     */
    private String encodeParameter(String parameter)
    {
        String encodedParameter = parameter;
        
        try
        {
            encodedParameter = URLEncoder.encode(parameter, "UTF-8").replace("+", "%20");
        }        
        catch (UnsupportedEncodingException uee)
        {
            System.err.println("\nUnsupported encoding exception: " + uee);
        }
        
        return encodedParameter;
    }

    private String buildReportRequestURLString()
    {
        // Category, view and the extra argument values are encoded, but the extra argument names
        // are appended as typed.
        String url = protocol + "://" + server + ":" + port + "/surveyor/index.zul?category=" 
                                   + encodeParameter(category)  + "&view=" 
                                   + encodeParameter(view); // main view action request
        if (!argumentsMap.isEmpty())
        {
            for (String name : argumentsMap.keySet())
            {
                String value = argumentsMap.get(name);
                url += "&" + name + "=" + encodeParameter(value);
            }
        }
        
        // run=true is always the last parameter. With category Sales, view Summary and one
        // argument size=10, the URL ends index.zul?category=Sales&view=Summary&size=10&run=true.
        url += "&run=true";
        
        if (verbose) System.out.println("\nReport Request: " + url);
        
        return url;
    }
    
    /**
     * Step four issues the report GET with the session id. Its response code is only printed, so
     * any status counts as completing the run.
     */
    private void performReportRequest(String jSessionIdValue) throws Exception
    {
        //-----------------------------
        // Setting up the reports URL
        //-----------------------------
        String url = buildReportRequestURLString();
        URL obj = new URL(url);
        
        //-------------------------
        // Create connection object
        //-------------------------
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        setTrustManager(connection);
        
        //-------------------------------------------------------------
        // Adding the GET header items: including updated Cookie request
        //-------------------------------------------------------------
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionIdValue);
        if (verbose) System.out.println("Using JSESSIONID=\"" + jSessionIdValue + "\"");
        connection.setRequestProperty("Connection", "keep-alive");
        
        //------------------------------------------
        // Sending the reports request to server URL
        //------------------------------------------
        int responseCode = connection.getResponseCode();
        System.out.println("Report Request Response: " + responseCode);
        
        //----------------------------------------
        // Disconnecting after report Request operation
        //----------------------------------------
        connection.disconnect();
        
        if (verbose) System.out.println("Report Request: Disconnected");
    }
    
    /**
     * Entry point for the whole sequence. The static setFollowRedirects(false) applies to every
     * HttpURLConnection created afterwards in the JVM, which is what lets the login and
     * redirection steps see their 303 and 302 codes. The steps must run in this order because the
     * login needs the cookie from step one, and the last two steps need the id the login returns.
     */
    public void run(String[] args)
    {
        //----------------------------------
        // Parse and verify command-line args
        //----------------------------------
        if (!parseCommandLine(args)) displayCommandLine();
        else
        {
            //------------------
            // Log arguments
            //------------------
            logCommandLineOptions();
            
            //-------------------------------------
            // Disable follow redirects by default
            //-------------------------------------
            HttpURLConnection.setFollowRedirects(false);
            
            try
            {
                // Any exception from these steps skips the remaining ones, and only its message is
                // printed. run itself returns normally, and main calls no System.exit, so the exit
                // status does not mark the failure.
                String jSessionIdValue = performInitialConnection();
                jSessionIdValue = performLoginRequest(jSessionIdValue);
                performRedirectionRequest(jSessionIdValue);
                performReportRequest(jSessionIdValue);
            }
            catch (Exception exception)
            {
                System.err.println("\nException: " + exception.getMessage());
            }
        }
    }
    
    /**
     * Builds a fresh instance for each invocation, since all parsed options live in instance
     * fields.
     */
    public static void main(String[] args)
    {
        RunReport report = new RunReport();
        report.run(args);
    }
}
