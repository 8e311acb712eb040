;; Shared test support: settings and a database connection read once, a fixture that clears tables,
;; helpers that insert subjects and roles, builders for Ring request maps, readers for response
;; bodies, and a Jetty server for handlers. All callers share one database, which is why tests wrap
;; themselves in with-clean-db.
(ns puppetlabs.test-helpers
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [puppetlabs.rbac.auth-ui.main :as main]
            [ring.adapter.jetty :refer [run-jetty]]
            [ring.middleware.params :refer [wrap-params]]
            [ring.util.codec :as codec])
  (:import (java.io ByteArrayInputStream)
           (org.eclipse.jetty.server Server ServerConnector)))

;; Read once when the namespace loads; db is the :database entry that every test namespace uses.
(def settings (main/read-settings nil))

(def db (:database settings))

(defn with-clean-db
  [f]
  ;; The schema is applied first so the tables exist on a first run. CASCADE also empties tables
  ;; that point to these through foreign keys.
  (main/apply-schema! db)
  (jdbc/execute! db ["TRUNCATE subjects, roles, tokens, login_sessions, disclaimer CASCADE"])
  (f))

(defn add-subject!
  "Inserts a user (or group) with password and returns it with its id."
  [login & {:keys [password group? source]}]
  ;; The password is hashed in SQL with crypt and a bf salt and defaults to "secret1". The display
  ;; name is "Name <login>", and only id, login and display_name are returned.
  (first (jdbc/query db [(str "INSERT INTO subjects (login, display_name, is_group, source, password)"
                              " VALUES (?, ?, ?, ?, crypt(?, gen_salt('bf'))) RETURNING id, login, display_name")
                         login (str "Name " login) (boolean group?) source (or password "secret1")])))

(defn add-role!
  "Inserts a role with permissions [object-type action instance] held by the subject ids."
  [display-name permissions & subject-ids]
  (let [id (:id (first (jdbc/insert! db :roles {:display_name display-name})))]
    (doseq [[object-type action instance] permissions]
      (jdbc/insert! db :permissions {:role_id id :object_type object-type :action action :instance instance}))
    (doseq [subject-id subject-ids]
      (jdbc/insert! db :subject_roles {:subject_id subject-id :role_id id}))
    id))

(defn request
  [method uri & {:keys [query form body cookie headers]}]
  ;; If both form and body are given, form wins (cond) and body is dropped. The matching
  ;; content-type header is set for whichever is used.
  (let [content (cond form (codec/form-encode form) body (json/generate-string body))]
    {:request-method method
     :uri uri
     :query-string query
     :scheme :http
     :server-name "localhost"
     :server-port 80
     :remote-addr "10.0.0.7"
     :headers (cond-> (or headers {})
                form (assoc "content-type" "application/x-www-form-urlencoded")
                body (assoc "content-type" "application/json")
                cookie (assoc "cookie" cookie))
     :body (some-> ^String content (.getBytes "UTF-8") ByteArrayInputStream.)}))

(defn body-str [response]
  (let [body (:body response)]
    ;; A string body is returned as it is; any other body is read with slurp.
    (if (string? body) body (slurp body))))

(defn json-body [response]
  (json/parse-string (body-str response) true))

(defn start-server
  "Serves handler on a free port; returns [server base-url]."
  [handler]
  ;; Port 0 lets the OS pick a free port, and join? false returns at once. The real port is read
  ;; from the server's first connector.
  (let [server (run-jetty (wrap-params handler) {:port 0 :join? false})]
    [server (str "http://localhost:" (.getLocalPort ^ServerConnector (first (.getConnectors ^Server server))))]))
