;; Raises request-check failures as slingshot maps that wrap-error-responses turns into responses.
(ns puppetlabs.rbac.services.http.api-validation
  (:require [puppetlabs.i18n.core :as i18n]
            [puppetlabs.rbac.storage :as st]
            [schema.core :as s]
            [slingshot.slingshot :refer [throw+]])
  (:import (java.sql Timestamp)
           (java.time Instant)))

(defn validate-schema!
  "Throws a :puppetlabs.rbac/schema-violation map when value does not match schema."
  [schema value]
  ;; s/check returns nil when value matches, so nothing is thrown then.
  (when-let [failure (s/check schema value)]
    (throw+ {:kind :puppetlabs.rbac/schema-violation
             :msg (i18n/tru "The request did not match the expected schema.")
             :details (pr-str failure)})))

(defn valid-crypto-reset-token?
  "True when the reset token is stored and has not expired."
  [db token]
  (if-let [{:keys [^Timestamp expiration]} (st/get-reset-token db token)]
    ;; A token expiring exactly now counts as expired; a missing token gives false.
    (.isAfter (.toInstant expiration) (Instant/now))
    false))
