;; Login sessions: created by the login page, consumed by the login POST.
(ns puppetlabs.rbac.storage.loginsession
  (:require [clojure.java.jdbc :as jdbc])
  (:import (java.sql Timestamp)
           (java.time Instant)))

(defn create-login-session!
  [db id ^Instant expiration]
  ;; The Instant is stored as a JDBC Timestamp; get-login-session converts it back.
  (jdbc/insert! db :login_sessions {:id id :expiration_date (Timestamp/from expiration)}))

(defn get-login-session
  "The session row with its :expiration_date as an Instant, or nil."
  [db id]
  (some-> (first (jdbc/query db ["SELECT id, expiration_date FROM login_sessions WHERE id = ?" id]))
          ;; some-> stops at a missing row, so an unknown id gives nil instead of failing in the
          ;; conversion.
          (update :expiration_date #(.toInstant ^Timestamp %))))

(defn delete-login-session!
  [db id]
  (jdbc/delete! db :login_sessions ["id = ?" id]))
