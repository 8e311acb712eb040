;; Builds the comidi routes for the console's authentication pages: login, password reset and
;; validation, logout, the unauthorized pages, static assets and a 404 page. A GET of /login stores
;; a short-lived login session in the database and hands its id out in a cookie. The POST of /login
;; checks credentials only for an unexpired session named by that cookie, then sets a token cookie
;; and removes the session cookie. Logout reads the token cookie and either deletes that token or,
;; for SAML users, redirects to the SAML logout endpoint. Redirect targets in these flows pass
;; through one pattern filter, and authn-app mounts everything under a prefix with a no-referrer
;; policy.
(ns puppetlabs.rbac.auth-ui.routes
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.comidi :refer [GET POST context not-found resources routes wrap-routes]]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.rbac.password.local-user-policy.validation :refer [validate-password]]
            [puppetlabs.rbac.reporting :as reporting]
            [puppetlabs.rbac.schema :as rs]
            [puppetlabs.rbac.services.http.api-validation :as val]
            [puppetlabs.rbac.services.http.api.command.validate-password :as cap]
            [puppetlabs.rbac.storage :refer [delete-tokens-by-hash! get-token get-user-source] :as st]
            [puppetlabs.rbac.storage.loginsession :as loginsession]
            [puppetlabs.rbac.storage.permissioned :as pm]
            [puppetlabs.rbac.subject :as subj]
            [puppetlabs.rbac.utils :as rbac-utils]
            [puppetlabs.ring-middleware.core :refer [wrap-add-referrer-policy]]
            [ring.util.codec :refer [url-decode url-encode]]
            [ring.util.response :as response]
            [slingshot.slingshot :refer [throw+]]
            [stencil.core :refer [render-file]])
  (:import (java.io FileNotFoundException)
           (java.time Instant ZoneOffset ZonedDateTime)))

;; Cookie holding the RBAC token after a successful login; logout hashes its value to find and
;; delete the token.
(def token-cookie-key "__HOST-pl_ssti")

;; Cookie carrying the login session id from the GET of /login to the POST of /login.
(def login-session-cookie-key "__HOST-pl_sssi")

;; Login session lifetime used when the configuration gives no login-session-timeout-sec: ten
;; minutes, converted by rbac-utils/minutes->seconds.
(def default-login-session-timeout-sec (rbac-utils/minutes->seconds 10))

;; Attributes shared by every cookie set here: HTTPS only, strict same-site, hidden from page
;; scripts, and scoped to the whole host.
(def cookie-options {:path "/"
                     :secure true
                     :same-site :strict
                     :http-only true})

;; Same attributes plus max-age 0 and an expiry at the epoch, so browsers drop the cookie; keeping
;; the path equal to the one used when setting lets the removal match it.
(def remove-cookie-options (-> cookie-options
                               (assoc :max-age 0)
                               (assoc :expires "Thu, 01 Jan 1970 00:00:00 GMT")))

;; Keeps only the leading "major.minor" of a version string, e.g. "2021.7.3" gives "2021.7"; a nil
;; version makes re-find throw, so the catch returns "".
(defn version-trunc
  [s]
  (try
    (re-find #"^\w*\.\w*" s)
    (catch Exception _e "")))

;; Text that every page template receives as :unsupported-text.
(defn disabled-js-copy
  []
  (i18n/tru "You have disabled JavaScript."))

;; Translated string that the templates receive as :year; going through tru lets a locale supply
;; its own value.
(defn year
  []
  (i18n/tru "2025"))

(defn help-link
  []
  (i18n/tru "Need help logging in?"))
(defn username-required-error
  []
  (i18n/tru "This field is required"))

;; One message covers both an unknown username and a wrong password.
(defn login-error
  []
  (i18n/tru "Invalid username or password."))

(defn unexpected-error
  []
  (i18n/tru "Something unexpected occurred:"))

(defn success-message
  []
  (i18n/tru "The password has been successfully changed."))

(defn reset-error
  []
  (i18n/tru "Failed to change password."))
(defn- reject-malformed-urls
  "reject any urls that appear to be malicious"
  [url]
  (if (and url (some? (re-matches #"^/?#/[a-zA-Z].*" url)))
    url
    "/"))

(defn decoded-redirect->sanitized-encoded-redirect
  "Given a redirect URL, ensure that it is safe for a redirect (and
  not a phishing attempt) by rejecting anything malformed. It ensures that
  the output URL is url encoded."
  [url]
  ;; Encoding the filtered value lets it sit inside a query string that build-query-params
  ;; assembles.
  (url-encode (reject-malformed-urls url)))

;; Returns the disclaimer text or nil. A database disclaimer's :disclaimer field wins; otherwise
;; the file at path is read.
(defn read-disclaimer-content
  [path db]
  ;; A disclaimer stored in the database takes precedence over the content file
  (try
    (if-let [disclaimer (st/get-disclaimer db)]
      (do (log/debug (i18n/trs "Successfully parsed disclaimer from the database"))
          (:disclaimer disclaimer))
      (let [disclaimer-content (slurp path)]
        ;; log/debug returns nil, so an empty file yields nil rather than "", and the login page
        ;; falls back to the template without a disclaimer.
        (if (empty? disclaimer-content)
          (log/debug (i18n/trs "Disclaimer content file is empty"))
          (do (log/debug (i18n/trs "Successfully parsed disclaimer content file"))
              disclaimer-content))))
    ;; A missing file is logged only at debug level, and any other failure, database errors
    ;; included, at error level. Both return nil, so the login page still renders.
    (catch FileNotFoundException e
      (log/debug e (i18n/trs "Disclaimer content file is not present")))
    (catch Exception e
      (log/error e))))

;; Decodes the form's redirect value and filters it the same way as reject-malformed-urls; an
;; absent redirect gives "/". The result becomes the Location header of the login response.
(defn get-redirect-url
  [redirect]
  (if redirect
    (reject-malformed-urls (url-decode redirect))
    "/"))

(defn extract-session-id
  "Given a request, look for the cookie that stores the session id.  Either returns a UUID as a string or nil."
  [req]
  (get-in req [:cookies login-session-cookie-key :value]))

;; Deleting the session named by an earlier cookie before a new one is created limits each
;; browser's cookie to a single live login session; without a cookie this only logs.
(defn maybe-clear-old-session!
  "If an old session cookie is found, ensure that session is deleted to make it invalid"
  [req db]
  (if-let [session-id (extract-session-id req)]
    (do
      (log/debug (i18n/trs "Deleting login session {0}" session-id))
      (loginsession/delete-login-session! db (rbac-utils/str->uuid session-id)))
    (log/debug (i18n/trs "login session not found"))))

;; Computes the token expiry from the requested lifetime, the configured default and the maximum
;; with calculate-expiration. pm/create-token! then receives the credentials and authenticate! and
;; returns the token. Success answers 200, not a redirect, so the browser does not follow the
;; Location header on its own and the page must read it.
(defn handle-login-request
 [login password timeout lifetime authenticate! report! db token-lifetimes redirect]
 (let [creation (ZonedDateTime/now ZoneOffset/UTC)
       expiry (rbac-utils/calculate-expiration
                creation
                lifetime
                (:token-default-lifetime-duration-string token-lifetimes)
                (:token-maximum-lifetime token-lifetimes))
       create-token-options {:timeout (str timeout "m")
                             :client "PE Console"
                             :description (i18n/trs "Automatically generated console access token")}
       token (pm/create-token! db report! authenticate! login password creation expiry create-token-options)]
   {:status 200
    :cookies {token-cookie-key (assoc cookie-options :value token)}
    :headers {"Location" (get-redirect-url redirect)}}))

;; Takes one map of dependencies and defines the login page, the credential POST and the help-link
;; endpoint.
(defn login-routes
  [{:keys [pe-version path get-help-link session-timeout max-lifetime get-saml-configuration disclaimer-path authenticate! report!
           db token-lifetimes login-session-expiration-seconds]}]
  (routes
    (GET "/login" {:as req}
         ;; A truthy SAML configuration picks the SAML templates, and its :display_name labels the
         ;; sign-in button.
         (let [saml-result (get-saml-configuration)
               disclaimer (read-disclaimer-content disclaimer-path db)
               render-map {:login-error (login-error)
                           :pwd (i18n/tru "Password:")
                           :un (i18n/tru "Username:")
                           :username-placeholder (i18n/tru "Enter username")
                           :pe-version (version-trunc pe-version)
                           :year (year)
                           :page-title (i18n/tru "Log In | Puppet Enterprise")
                           :username-required-error (username-required-error)
                           :log-in (i18n/tru "Sign in")
                           :password-placeholder (i18n/tru "Enter password")
                           :greeting (i18n/tru "Sign In")
                           :help-link (help-link)
                           :logo-alt (i18n/tru "Puppet Logo")
                           :unsupported-text (disabled-js-copy)
                           :unexpected-error (unexpected-error)}
               session-id (ks/random-v7-uuid)]
           ;; Old-session deletion and new-session insertion share one transaction, so either both
           ;; happen or neither does.
           (jdbc/db-transaction*
            db
            (fn [tx]
              (maybe-clear-old-session! req tx)
              (loginsession/create-login-session! tx
                                                  session-id
                                                  ;; Expiry is now plus the configured seconds; with
                                                  ;; the default of 600 the session ends ten minutes
                                                  ;; after the page is rendered. authn-app always
                                                  ;; supplies a number here.
                                                  (.plusSeconds ^Instant (Instant/now)
                                                                ^long login-session-expiration-seconds))))
           ;; Four templates cover the combinations of SAML and disclaimer; the SAML ones add the
           ;; fixed /saml/v1/login URL.
           (let [rendered-file (if saml-result
                                 (if disclaimer
                                   (render-file (str path "/login-disclaimer-SAML.html")
                                                (assoc render-map
                                                       :disclaimer-content disclaimer
                                                       :saml-url "/saml/v1/login"
                                                       :sso-text (i18n/tru "Sign In with {0}" (:display_name saml-result))))
                                   (render-file (str path "/login-SAML.html")
                                                (assoc render-map
                                                       :saml-url "/saml/v1/login"
                                                       :sso-text (i18n/tru "Sign In with {0}" (:display_name saml-result)))))
                                 (if disclaimer
                                   (render-file (str path "/login-disclaimer.html")
                                                (assoc render-map :disclaimer-content disclaimer))
                                   (render-file (str path "/login.html")
                                                render-map)))]
             (-> rendered-file
                 response/response
                 ;; The session id goes out with the shared cookie attributes, so only this site's
                 ;; same-site requests send it back on the POST.
                 (response/set-cookie login-session-cookie-key session-id cookie-options)
                 (response/content-type "text/html; charset=utf-8")))))
    ;; Form fields are checked against rs/LoginOptions before the session cookie is looked at.
    (POST "/login" [username password redirect :as req]
          (do
            (val/validate-schema! rs/LoginOptions (:form-params req))
            ;; Without a session cookie no credential check happens; the request fails with the
            ;; same generic message as an unknown session.
            (if-let [session-id (extract-session-id req)]
              (let [id (rbac-utils/str->uuid session-id)]
                ;; The session lookup, expiry check, login and session deletion all run in one
                ;; transaction.
                (jdbc/db-transaction* db
                                      (fn [tx]
                                        (if-let [session (loginsession/get-login-session tx id)]
                                          ;; An expired session gets a 401 JSON body with kind
                                          ;; expired-login-session, asking for a page refresh; the
                                          ;; expired row is not deleted on this branch.
                                          (if (.isBefore ^Instant (:expiration_date session) (Instant/now))
                                            (do
                                              (log/info (i18n/trs "Session expired {0} for login attempt for {1} at {2}" id username (:expiration_date session)))
                                              (-> {:kind :puppetlabs-rbac/expired-login-session
                                                   :msg (i18n/tru "The login session has expired. Please refresh the page and try again.")}
                                                  json/generate-string
                                                  response/response
                                                  (response/status 401)
                                                  (response/header "Content-Type" "application/json; charset=utf-8")))
                                            ;; report! is wrapped with the request by
                                            ;; create-wrapped-report before it reaches token
                                            ;; creation.
                                            (let [report-with-ip-address! (rbac-utils/create-wrapped-report req report!)
                                                  result (response/set-cookie
                                                          ;; If this call throws, for example on bad
                                                          ;; credentials, the delete below never runs and the
                                                          ;; transaction rolls back. The session then stays
                                                          ;; usable for retries until it expires.
                                                          (handle-login-request username
                                                                                password
                                                                                session-timeout
                                                                                max-lifetime
                                                                                authenticate!
                                                                                report-with-ip-address!
                                                                                db
                                                                                token-lifetimes
                                                                                redirect)
                                                          login-session-cookie-key
                                                          nil
                                                          remove-cookie-options)]
                                              ;; unconditionally clean up session information on successful login attempt
                                              (loginsession/delete-login-session! tx id)
                                              result))
                                          ;; An id with no stored session, because it was never
                                          ;; created, already used or cleared, fails just like a
                                          ;; missing cookie.
                                          (do
                                            (log/warn (i18n/trs "Invalid session {0} used for login attempt for {1}" id username))
                                            (throw+ {:kind :puppetlabs.rbac/user-unauthenticated
                                                     :msg (i18n/tru "Authentication failed.")}))))))
              (do
                (log/info (i18n/trs "Session id missing in request for login for {0}" username))
                (throw+ {:kind :puppetlabs.rbac/user-unauthenticated
                         :msg (i18n/tru "Authentication failed.")})))))
    ;; Exposes only help_link from the directory-service settings; when that key is absent the body
    ;; is "{}".
    (GET "/login/help" []
         {:status 200
          :body (json/encode (select-keys (get-help-link) [:help_link]))
          :headers {"Content-Type" "application/json; charset=utf-8"}})))

;; One rendered template, plus a static HTML file served from the assets root path.
(defn unauthorized-routes
  [path]
  (routes
   (GET "/unauthorized" []
        (-> (render-file (str path "/unauthorized.html")
                         {:h1-text (i18n/tru "You are not authorized to access the console.")
                          :page-title (i18n/tru "Unauthorized | Puppet Enterprise")
                          :logo-alt (i18n/tru "Puppet Logo")
                          :contact (i18n/tru "Please contact your system administrator for details.")
                          :link-text (i18n/tru "Return to the login screen")})
            response/response
            (response/content-type "text/html; charset=utf-8")))
   (GET "/unauthorized-application" []
        (response/content-type
         (response/resource-response "unauthorized-application.html" {:root path})
         "text/html; charset=utf-8"))))

;; Proceeds only when val/valid-crypto-reset-token? accepts the token. The user comes from the
;; token's :sid, and any password-policy violation gives a 403. Otherwise the password is changed,
;; a report is written and the reset token is removed, answering 200 "OK".
(defn handle-reset-request
  [token password report! db local-user-policy update-password!]

  (if (val/valid-crypto-reset-token? db token)
    (let [user-id (:sid (st/get-reset-token db token))
          subject (st/get-user db :id user-id)
          validation-results (validate-password local-user-policy password subject db)]
      (if (not (empty? validation-results))
        {:status 403 :body (i18n/tru "Password complexity validation failed.")}
        (do
         (jdbc/db-transaction*
          db
          (fn [tx-db]
           ;; update-password! is given the login, not tx-db; only the report and the token
           ;; deletion use the transaction handle.
           (update-password! (:login subject) password)
           (report! (reporting/password-reset-report tx-db subject))
           ;; The reset token is deleted by the subject's id rather than by the token value.
           (->> (:id subject)
                (st/delete-reset-token tx-db))))
         {:status 200 :body "OK"})))
    {:status 403 :body (i18n/tru "Cannot reset password because reset token is not valid.")}))

;; The GET serves the reset form; the POST performs the reset.
(defn reset-routes
  [pe-version path report! db local-user-policy update-password!]
  (routes
    (GET "/reset" []
         (-> (render-file (str path "/reset.html")
                          {:new-pwd (i18n/tru "New password")
                           :char-prompt (i18n/tru "(at least 6 characters)")
                           :reset-error (reset-error)
                           :pe-version (version-trunc pe-version)
                           :year (year)
                           :page-title (i18n/tru "Reset Password | Puppet Enterprise")
                           :reset-pwd (i18n/tru "Reset password")
                           :show-pwd (i18n/tru "Show password")
                           :logo-alt (i18n/tru "Puppet Logo")
                           :unsupported-text (disabled-js-copy)
                           :success-message (success-message)
                           :unexpected-error (unexpected-error)})
             response/response
             (response/content-type "text/html; charset=utf-8")))
    (POST "/reset" [token password :as req]
          ;; The wrapped reporter is built before validation, but nothing is reported unless the
          ;; reset itself succeeds.
          (let [report-with-ip-address! (rbac-utils/create-wrapped-report req report!)]
            (val/validate-schema! rs/ResetOptions (:form-params req))
            (handle-reset-request token
                                  password
                                  report-with-ip-address!
                                  db
                                  local-user-policy
                                  update-password!)))))

;; Checks only that the reset token resolves to a row, not the crypto check handle-reset-request
;; uses. An unknown token gives 400 JSON with kind invalid-reset-token; otherwise
;; validate-password-non-api-user builds the response.
(defn handle-validate-password
  [reset-token password db local-user-policy]
  (let [resolve-token (st/get-reset-token db reset-token)
        subject (st/get-user db :id (:sid resolve-token))]
    (if resolve-token
      (cap/validate-password-non-api-user local-user-policy {:password password} subject db)
      {:status 400 :body (json/encode {:kind "invalid-reset-token"
                                       :msg (i18n/tru "The reset token is invalid.")})})))

(defn validate-password-routes
  [db local-user-policy]
  (routes
   (POST "/validate-password" {:as req}
         ;; The JSON body is parsed into a map whose fields are then read by keyword.
         (let [body (rbac-utils/parse-input-stream (:body req) true)
               reset-token (:reset-token body)
               password (:password body)]
           ;; The schema check runs before the extracted values are used.
           (val/validate-schema! rs/ResetToken body)
           (handle-validate-password reset-token
                                     password
                                     db
                                     local-user-policy)))))

;; Deletes the token rows matching the hash, clears the token cookie and redirects to logged_out,
;; keeping the given query string.
(defn delete-token-and-redirect
  [token-hash db query-parameters]
  ;; Clean up the token and tell the user that they have been logged out
  (delete-tokens-by-hash! db [token-hash])
  {:status 302
   :cookies {token-cookie-key remove-cookie-options}
   :headers {"Location" (str "/auth/logged_out" query-parameters)}
   :body "OK"})

;; Builds the logout query string. For example ls "ui" with a redirect gives "?ls=ui&redirect="
;; plus the encoded, filtered redirect; a redirect that fails the filter is sent as encoded "/",
;; and with neither value the result is "".
(defn build-query-params
  [^String ls ^String redirect]
  (cond
    (and ls redirect)
    (format "?ls=%s&redirect=%s" (url-encode ls) (decoded-redirect->sanitized-encoded-redirect redirect))

    ls
    (format "?ls=%s" (url-encode ls))

    redirect
    (format "?redirect=%s" (decoded-redirect->sanitized-encoded-redirect redirect))

    :else
    ""))

(defn logout-routes
  [path auth-url-prefix db]
  (routes
   ;; If the user is logged in via SAML, redirect to the SAML logout endpoint
   (GET "/logout" [redirect ls :as req]
        (let [query-param-str (build-query-params ls redirect)]
          ;; Without a token cookie the request only redirects to logged_out and never touches the
          ;; database.
          (if-let [token (get-in req [:cookies token-cookie-key :value])]
            (let [token-hash (rbac-utils/token->hash token)
                  token-details (get-token db token-hash)
                  current-user-id (:user_id token-details)
                  user-source (get-user-source db current-user-id)]
              ;; Only a token whose user has a SAML source is sent to /saml/v1/logout with the same
              ;; query string, and the token is not deleted on that branch. A token with no stored
              ;; row has no user id and goes to deletion.
              (if (and (some? current-user-id)
                       (some? user-source)
                       (= "SAML" (:type user-source)))
                {:status 302
                 :headers {"Location" (str "/saml/v1/logout" query-param-str)}
                 :body "OK"}
                (delete-token-and-redirect token-hash db query-param-str)))
            {:status 302
             :headers {"Location" (str "/auth/logged_out" query-param-str)}
             :body "OK"})))

   (GET "/logged_out" [redirect ls]
        ;; "ui" and "ul" map to messages; any other value, or none, gives false, so the template
        ;; shows no message. Only the redirect is carried into the page's query string.
        (let [logged-out-message (case ls
                                   "ui" (i18n/tru "You have been logged out due to inactivity.")
                                   "ul" (i18n/tru "You have been logged out.")
                                   false)
              query-param-str (build-query-params nil redirect)]
          (-> (render-file (str path "/logged-out.html") {:authPath auth-url-prefix
                                                          :year (year)
                                                          :logo-alt (i18n/tru "Puppet Logo")
                                                          :page-title (i18n/tru "Logged Out | Puppet Enterprise")
                                                          :logged-out-message logged-out-message
                                                          :query-param-str query-param-str})
              response/response
              (response/content-type "text/html; charset=utf-8"))))))

(defn limited-ds-data
  "get the ds settings using admin privs and just return the help_link and display_name"
  [get-ds-settings]
  ;; The settings are fetched as the API user, and only the two listed keys are returned.
  (select-keys (get-ds-settings (subj/api-user)) [:display_name :help_link]))

(defn favicon-route
  [path]
  (routes
    (GET "/favicon.ico" []
      (response/content-type
       (response/resource-response "favicon.ico" {:root path})
       "image/x-icon"))))

;; Wraps a handler so that a nil response becomes a plain 404 "Not found".
(defn wrap-not-found
  "If a nil response is received, return a simple 404"
  [handler]
  (fn [request]
    (let [response (handler request)]
      (if (nil? response)
        (response/not-found "Not found")
        response))))

(defn resource-with-subpath
  [path subdir]
  ;; Serves a URL subpath from the matching classpath directory, e.g. "/images" from
  ;; "auth-ui/dist/images".
  (resources subdir {:root (str path subdir)}))

;; Assembles every route group under auth-url-prefix, all sharing one asset path, and applies the
;; referrer-policy middleware to the whole set.
(defn authn-app
  [pe-version session-timeout max-lifetime {:keys [assets-dir
                                                   login-session-timeout-sec]} get-ds-settings
   auth-url-prefix get-saml-configuration disclaimer-path authenticate! report! db token-lifetimes local-user-policy update-password!]
  ;; A nil or empty assets-dir falls back to "dist", so templates load from "auth-ui/dist".
  (let [assets-dir (if (empty? assets-dir) "dist" assets-dir)
        path (str "auth-ui/" assets-dir)]
    (->
     (wrap-routes
      (context
       auth-url-prefix
       (login-routes
        {:path path
         :db db
         :max-lifetime max-lifetime
         :disclaimer-path disclaimer-path
         :report! report!
         :pe-version pe-version
         :get-help-link #(limited-ds-data get-ds-settings)
         :authenticate! authenticate!
         :token-lifetimes token-lifetimes
         :get-saml-configuration get-saml-configuration
         :login-session-expiration-seconds (or login-session-timeout-sec
                                               default-login-session-timeout-sec)
         :session-timeout session-timeout})
       (reset-routes pe-version path report! db local-user-policy update-password!)
       (validate-password-routes db local-user-policy)
       (unauthorized-routes path)
       (logout-routes path auth-url-prefix db)
       (resource-with-subpath path "/images")
       (resource-with-subpath path "/scripts")
       (resource-with-subpath path "/styles")
       (favicon-route path)
       ;; Placed last, this catches any path under the prefix that no earlier route matched and
       ;; renders the 404 template.
       (not-found
        (fn [_] (render-file (str path "/404.html") {:authPath auth-url-prefix
                                                     :pe-version (version-trunc pe-version)
                                                     :unsupported-text (disabled-js-copy)
                                                     :year (year)
                                                     :logo-alt (i18n/tru "Puppet Logo")
                                                     :pnf (i18n/tru "Page not found")
                                                     :return (i18n/tru "Return to home")
                                                     :page-title (i18n/tru "Page Not Found | Puppet Enterprise")}))))
      ;; wrap-routes applies the middleware to every route above, so each response carries a
      ;; no-referrer policy.
      (partial wrap-add-referrer-policy "no-referrer")))))
