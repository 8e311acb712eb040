;; Runs the auth UI's Ring handler against a real database and checks what it returns: status
;; codes, headers, page text, rows in the database and the audit reports it captures. Each test
;; builds a fresh handler with `app` and sends it plain request maps from test-helpers. A login is
;; two steps: a GET of /auth/login creates a login session and sets its cookie, then a POST must
;; send that cookie back, and `log-in` does both. Every deftest starts from truncated tables. The
;; `reports` atom is shared by all tests and is emptied each time `app` is called.
(ns puppetlabs.rbac.auth-ui.routes-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [puppetlabs.rbac.auth-ui.main :as main]
            [puppetlabs.rbac.utils :as utils]
            [puppetlabs.test-helpers :as th :refer [request body-str json-body]]))

;; Before each deftest, the schema is applied and the subject, role, token, session and disclaimer
;; tables are truncated. So rows counted below are only those the test created, and subjects made
;; in a deftest's first let still exist in its later testing blocks.
(use-fixtures :each th/with-clean-db)

;; Holds every report passed to main/report! while a handler from `app` is used. Calling `app`
;; empties it, so assertions see only reports made since the latest `app` call.
(def reports (atom []))

;; Keyword pairs become an override map that is merged last, so (app :saml {:display_name "Okta"})
;; adds :saml to the shared settings. The disclaimer path points at a file that doesn't exist, so
;; no file disclaimer is shown unless a test overrides it.
(defn app
  [& {:as overrides}]
  (reset! reports [])
  (with-redefs [main/report! #(swap! reports conj %)]
    (main/app (merge th/settings {:disclaimer-path "no-such-file"} overrides) th/db)))

;; Checks every Set-Cookie value and returns the first captured value, which ends at the next
;; semicolon. For example, "__HOST-pl_sssi=abc; Path=/" gives "abc". It returns nil when no header
;; matches.
(defn cookie
  [response cookie-name]
  (some #(second (re-find (re-pattern (str cookie-name "=([^;]*)")) %))
        (get-in response [:headers "Set-Cookie"])))

;; Runs sql with positional parameters on the test database and returns row maps keyed by column
;; keyword.
(defn rows [sql & params] (jdbc/query th/db (into [sql] params)))

(defn log-in
  "Opens the login page and posts the credentials with its session cookie."
  [handler login password & [redirect]]
  ;; The POST is only checked when it carries a login session, so the session id that the GET sets
  ;; is read first and sent back as a cookie.
  (let [session (cookie (handler (request :get "/auth/login")) "__HOST-pl_sssi")]
    ;; A redirect is added only when one is given. Callers pass it already percent-encoded, for
    ;; example "%2F%23%2Finventory", and the handler turns that into the Location "/#/inventory".
    (handler (request :post "/auth/login"
                      :form (cond-> {"username" login "password" password} redirect (assoc "redirect" redirect))
                      :cookie (str "__HOST-pl_sssi=" session)))))

(deftest login-page-test
  (let [response ((app) (request :get "/auth/login"))]
    (is (= 200 (:status response)))
    (is (re-find #"<form method=\"post\" action=\"login\">" (body-str response)))
    (is (= "no-referrer" (get-in response [:headers "Referrer-Policy"])))
    ;; A GET of the page creates exactly one login_sessions row, and that row's id is the UUID held
    ;; in the session cookie.
    (is (= [(utils/str->uuid (cookie response "__HOST-pl_sssi"))] (map :id (rows "SELECT id FROM login_sessions")))))
  (testing "a disclaimer file is shown, and one in the database takes precedence"
    (let [file (doto (java.io.File/createTempFile "disclaimer" ".txt") (spit "Authorized use only"))
          handler (app :disclaimer-path (str file))]
      (is (re-find #"Authorized use only" (body-str (handler (request :get "/auth/login")))))
      ;; The same handler shows the database text after this insert, so the database disclaimer is
      ;; looked up after the handler is built and takes precedence over the file.
      (jdbc/insert! th/db :disclaimer {:disclaimer "From the database"})
      (is (re-find #"From the database" (body-str (handler (request :get "/auth/login")))))))
  (testing "a SAML configuration adds its sign-in link"
    (is (re-find #"href=\"/saml/v1/login\">Sign In with Okta"
                 (body-str ((app :saml {:display_name "Okta"}) (request :get "/auth/login")))))))

(deftest login-test
  (let [alice (th/add-subject! "alice")
        handler (app)
        response (log-in handler "alice" "secret1" "%2F%23%2Finventory")
        token (cookie response "__HOST-pl_ssti")]
    (is (= 200 (:status response)))
    (is (= "/#/inventory" (get-in response [:headers "Location"])))
    (is (= [(:id alice)] (map :user_id (rows "SELECT user_id FROM tokens WHERE hash = ?" (utils/token->hash token)))))
    (is (empty? (rows "SELECT id FROM login_sessions")))
    (is (= ["login" "token-generation"] (map #(get-in % [:commit :events 0 :type]) @reports)))
    (is (every? #(= "10.0.0.7" (get-in % [:commit :ip_address])) @reports)))
  (testing "a wrong password is refused and keeps the session for a retry"
    (let [response (log-in (app) "alice" "wrong")]
      (is (= 401 (:status response)))
      (is (= "puppetlabs.rbac/user-unauthenticated" (:kind (json-body response))))
      ;; The failed attempt leaves its login session in place, so the same session can be used to
      ;; try again.
      (is (= 1 (count (rows "SELECT id FROM login_sessions"))))))
  (testing "an unsafe redirect becomes /"
    (is (= "/" (get-in (log-in (app) "alice" "secret1" "https%3A%2F%2Fevil.example") [:headers "Location"]))))
  (testing "without a session, or with an unknown one, no credentials are checked"
    ;; The three headers are no cookie, a well-formed UUID that has no row, and a value that isn't
    ;; a UUID. Each gets 401, even with the correct password.
    (doseq [cookie-header [nil "__HOST-pl_sssi=0190a8a2-3f2e-7000-8000-000000000000" "__HOST-pl_sssi=junk"]]
      (is (= 401 (:status ((app) (request :post "/auth/login" :cookie cookie-header
                                           :form {"username" "alice" "password" "secret1"})))))))
  (testing "an expired session asks for a refresh"
    ;; A timeout of -1 seconds means the session from the GET has already expired by the time of
    ;; the POST.
    (let [response (log-in (app :login-session-timeout-sec -1) "alice" "secret1")]
      (is (= 401 (:status response)))
      (is (= "puppetlabs-rbac/expired-login-session" (:kind (json-body response))))))
  (testing "a form without a password fails the schema"
    ;; This request has no session cookie, yet it gets 400 and not the 401 seen above. So the form
    ;; is checked against the schema before the session is.
    (is (= 400 (:status ((app) (request :post "/auth/login" :form {"username" "alice"}))))))
  (testing "the help link comes from the directory-service settings"
    ;; The help link comes from th/settings, not from the database.
    (is (= {:help_link "mailto:admin@localhost"} (json-body ((app) (request :get "/auth/login/help")))))))

(deftest reset-test
  ;; add-token! inserts a reset token for alice that is valid for one hour. The local `reset!`
  ;; hides clojure.core/reset! only inside this let, so the call in `app` still resets the atom.
  (let [alice (th/add-subject! "alice")
        add-token! #(jdbc/execute! th/db [(str "INSERT INTO reset_tokens (token, sid, expiration)"
                                                " VALUES (?, ?, now() + interval '1 hour')") % (:id alice)])
        reset! #((app) (request :post "/auth/reset" :form {"token" %1 "password" %2}))]
    (add-token! "tok")
    (is (re-find #"name=\"token\"" (body-str ((app) (request :get "/auth/reset")))))
    (testing "a password that fails the policy is refused"
      ;; "alice12" contains the login, which the reject-login rule refuses (see the validate
      ;; results below). The token is not used up, so the request on the next line still succeeds
      ;; with it.
      (is (= 403 (:status (reset! "tok" "alice12")))))
    ;; A successful reset uses up its token, records a password-reset report and lets alice log in
    ;; with the new password.
    (is (= {:status 200 :body "OK"} (select-keys (reset! "tok" "newpass9") [:status :body])))
    (is (= ["password-reset"] (map #(get-in % [:commit :events 0 :type]) @reports)))
    (is (empty? (rows "SELECT token FROM reset_tokens")))
    (is (= 200 (:status (log-in (app) "alice" "newpass9"))))
    (testing "a used, unknown or expired token is refused"
      (is (= 403 (:status (reset! "tok" "other99"))))
      ;; Values are given by column position (token, sid, expiration), and the expiration is
      ;; already in the past.
      (jdbc/execute! th/db ["INSERT INTO reset_tokens VALUES ('old', ?, now() - interval '1 minute')" (:id alice)])
      (is (= 403 (:status (reset! "old" "other99")))))
    (testing "validate-password lists the policy's results for a token's user"
      (add-token! "tok2")
      (let [validate #((app) (request :post "/auth/validate-password" :body {:reset-token %1 :password %2}))]
        ;; Take "xALICE1": it has 7 characters (at least 6) and 1 digit, but it contains "alice"
        ;; when case is ignored, so only reject-login fails. Every rule is listed with a compliant
        ;; flag, not only the rules that fail.
        (is (= {:valid false :rules [{:rule "minimum-length" :friendly-text "Must be at least 6 characters long." :compliant true}
                                     {:rule "minimum-digits" :friendly-text "Must contain at least 1 digits." :compliant true}
                                     {:rule "reject-login" :friendly-text "Must not contain the login." :compliant false}]}
               (json-body (validate "tok2" "xALICE1"))))
        (is (:valid (json-body (validate "tok2" "goodpass1"))))
        ;; An unknown or missing reset token gets 400 here, while /auth/reset answers 403.
        (is (= 400 (:status (validate "nope" "goodpass1"))))
        (is (= 400 (:status (validate nil "goodpass1"))))))))

(deftest logout-test
  (th/add-subject! "alice")
  ;; Logging out with a token cookie sends a 302 to the logged-out page with the same query string
  ;; and deletes that token's row.
  (let [handler (app)
        token (cookie (log-in handler "alice" "secret1") "__HOST-pl_ssti")
        response (handler (request :get "/auth/logout" :query "ls=ul&redirect=%2F%23%2Fjobs"
                                   :cookie (str "__HOST-pl_ssti=" token)))]
    (is (= 302 (:status response)))
    (is (= "/auth/logged_out?ls=ul&redirect=%2F%23%2Fjobs" (get-in response [:headers "Location"])))
    (is (empty? (rows "SELECT hash FROM tokens"))))
  (testing "a SAML user is sent to the SAML logout and keeps the token"
    (th/add-subject! "sam" :source "SAML")
    (let [token (cookie (log-in (app) "sam" "secret1") "__HOST-pl_ssti")]
      (is (= "/saml/v1/logout?ls=ui" (get-in ((app) (request :get "/auth/logout" :query "ls=ui"
                                                             :cookie (str "__HOST-pl_ssti=" token)))
                                             [:headers "Location"])))
      ;; alice's token was deleted above, so the one row left is sam's.
      (is (= 1 (count (rows "SELECT hash FROM tokens"))))))
  (testing "without a token cookie"
    (is (= "/auth/logged_out" (get-in ((app) (request :get "/auth/logout")) [:headers "Location"]))))
  (testing "the logged-out page tells why and carries the redirect"
    ;; ls=ui chooses the inactivity message, and the redirect is passed on to the login link still
    ;; encoded.
    (let [page (body-str ((app) (request :get "/auth/logged_out" :query "ls=ui&redirect=%2F%23%2Fjobs")))]
      (is (re-find #"logged out due to inactivity" page))
      (is (re-find #"href=\"/auth/login\?redirect=%2F%23%2Fjobs\"" page)))))

(deftest static-pages-test
  (let [handler (app)
        get-page #(handler (request :get %))]
    (is (re-find #"not authorized to access the console" (body-str (get-page "/auth/unauthorized"))))
    (is (= "text/html; charset=utf-8" (get-in (get-page "/auth/unauthorized-application") [:headers "Content-Type"])))
    (is (= [200 "image/x-icon"] ((juxt :status #(get-in % [:headers "Content-Type"])) (get-page "/auth/favicon.ico"))))
    (is (= 404 (:status (get-page "/auth/no/such/page"))))
    (is (re-find #"Page not found" (body-str (get-page "/auth/no/such/page"))))
    ;; Unknown paths under /auth get an HTML page; paths outside /auth get a plain "Not found"
    ;; body.
    (is (= {:status 404 :body "Not found"} (select-keys (get-page "/elsewhere") [:status :body])))))
