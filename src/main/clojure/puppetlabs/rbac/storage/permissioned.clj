;; Storage operations that first check the caller's credentials.
(ns puppetlabs.rbac.storage.permissioned
  (:require [clojure.java.jdbc :as jdbc]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.rbac.reporting :as reporting]
            [puppetlabs.rbac.utils :as utils]
            [slingshot.slingshot :refer [throw+]])
  (:import (java.security SecureRandom)
           (java.sql Timestamp)
           (java.time ZonedDateTime)
           (java.util Base64)))

(defn- random-token
  []
  ;; 32 random bytes encode to 43 URL-safe Base64 characters without padding.
  (let [bytes (byte-array 32)]
    (.nextBytes (SecureRandom.) bytes)
    (.encodeToString (.withoutPadding (Base64/getUrlEncoder)) bytes)))

(defn create-token!
  "Authenticates login and password with authenticate!, stores the hash of a new token for that
  user, reports the login and the token generation, and returns the token."
  [db report! authenticate! login password ^ZonedDateTime creation ^ZonedDateTime expiry
   {:keys [timeout client description]}]
  ;; authenticate! returns nil for a bad login or password, which leads to the throw below.
  (if-let [user (authenticate! login password)]
    (let [token (random-token)]
      ;; Only the SHA-256 hash goes into the tokens table; the plain token exists only in the
      ;; return value.
      (jdbc/insert! db :tokens {:hash (utils/token->hash token)
                                :user_id (:id user)
                                :creation (Timestamp/from (.toInstant creation))
                                :expiration (Timestamp/from (.toInstant expiry))
                                :timeout timeout
                                :client client
                                :description description})
      ;; Reports go out after the insert: the login first, then the token generation.
      (report! (reporting/login-report user))
      (report! (reporting/token-generation-report db user))
      token)
    ;; wrap-error-responses maps this kind to a 401.
    (throw+ {:kind :puppetlabs.rbac/user-unauthenticated
             :msg (i18n/tru "Invalid username or password.")})))
