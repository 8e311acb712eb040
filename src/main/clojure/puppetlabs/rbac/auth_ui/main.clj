;; Starts the RBAC sign-in service: reads the settings file (resources/rbac/settings.edn unless a
;; path is given), applies the SQL schema, and serves authn-app with Jetty.
(ns puppetlabs.rbac.auth-ui.main
  (:require [cheshire.core :as json]
            [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [puppetlabs.rbac.auth-ui.routes :as routes]
            [puppetlabs.rbac.storage :as st]
            [ring.adapter.jetty :refer [run-jetty]]
            [ring.middleware.cookies :refer [wrap-cookies]]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.params :refer [wrap-params]]
            [ring.util.response :as response]
            [slingshot.slingshot :refer [try+]])
  (:gen-class))

(defn read-settings
  [path]
  (edn/read-string (slurp (or path (io/resource "rbac/settings.edn")))))

(defn apply-schema!
  [db]
  ;; The SQL file is split at every semicolon and blank pieces are skipped; each start runs every
  ;; statement again against the existing database.
  (doseq [statement (str/split (slurp (io/resource "rbac/schema.sql")) #";")
          :when (not (str/blank? statement))]
    (jdbc/execute! db [statement])))

(defn authenticator
  "authenticate!: the local user whose password matches its stored hash, or nil."
  [db]
  (fn [login password]
    ;; crypt with the stored hash as salt reproduces that hash only for the right password; groups
    ;; and revoked subjects never match.
    (when (seq (jdbc/query db [(str "SELECT id FROM subjects WHERE login = ? AND NOT is_group"
                                    " AND NOT is_revoked AND password = crypt(?, password)")
                               login password]))
      ;; A second lookup loads the full user with its roles and groups.
      (st/get-user db :login login))))

(defn password-updater
  [db]
  (fn [login password]
    ;; gen_salt('bf') makes a fresh bcrypt salt on each update, giving the hash that the
    ;; authenticator's crypt call compares against.
    (jdbc/execute! db ["UPDATE subjects SET password = crypt(?, gen_salt('bf')) WHERE login = ?"
                       password login])))

(defn report!
  "The activity service is another program; each report is logged as JSON."
  [report]
  (log/info (json/generate-string report)))

;; Also serves as the catch predicate: only thrown maps whose :kind is a key here become responses.
(def error-statuses
  {:puppetlabs.rbac/user-unauthenticated 401
   :puppetlabs.rbac/schema-violation 400})

(defn wrap-error-responses
  "Turns the maps that the routes throw into JSON error responses."
  [handler]
  (fn [request]
    (try+
     (handler request)
     ;; The selector is called on whatever was thrown; other kinds and ordinary exceptions give nil
     ;; and propagate unchanged.
     (catch #(error-statuses (:kind %)) {:keys [kind msg]}
       (-> (response/response (json/generate-string {:kind kind :msg msg}))
           (response/status (error-statuses kind))
           (response/content-type "application/json; charset=utf-8"))))))

;; wrap-error-responses wraps wrap-not-found and the routes, so maps they throw become JSON errors,
;; while cookies and parameters are parsed before any of them run.
(defn app
  [settings db]
  (-> (routes/authn-app (:pe-version settings)
                        (:session-timeout settings)
                        (:max-lifetime settings)
                        settings
                        ;; The directory-settings function ignores its subject, and the SAML
                        ;; function returns the same :saml value on each call.
                        (fn [_subject] (:ds-settings settings))
                        (:auth-url-prefix settings)
                        (fn [] (:saml settings))
                        (:disclaimer-path settings)
                        (authenticator db)
                        report!
                        db
                        (:token-lifetimes settings)
                        (:local-user-policy settings)
                        (password-updater db))
      routes/wrap-not-found
      wrap-error-responses
      wrap-keyword-params
      wrap-params
      wrap-cookies))

(defn -main
  [& [settings-path]]
  (let [settings (read-settings settings-path)
        db (:database settings)]
    ;; The schema is applied before Jetty starts, so the tables exist before the first request.
    (apply-schema! db)
    (run-jetty (app settings db) {:port (:port settings)})))
