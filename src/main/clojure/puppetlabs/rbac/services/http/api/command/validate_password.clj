;; Reports a password's result against every rule of the policy, failing or not.
(ns puppetlabs.rbac.services.http.api.command.validate-password
  (:require [cheshire.core :as json]
            [puppetlabs.rbac.password.local-user-policy.validation :refer [policy-results]]))

(defn validate-password-non-api-user
  "A JSON response listing each policy rule and whether the password complies with it."
  [policy {:keys [password]} subject _db]
  ;; every? is true for an empty list, so a policy with no rules gives valid true.
  (let [results (policy-results policy password subject)]
    {:status 200
     :headers {"Content-Type" "application/json; charset=utf-8"}
     :body (json/encode {:valid (every? :compliant results)
                         :rules results})}))
