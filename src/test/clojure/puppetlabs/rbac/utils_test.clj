;; Checks how token expirations are worked out and which rules a password policy reports as
;; failing.
(ns puppetlabs.rbac.utils-test
  (:require [clojure.test :refer [deftest is]]
            [puppetlabs.rbac.password.local-user-policy.validation :refer [validate-password]]
            [puppetlabs.rbac.utils :as utils])
  (:import (java.time ZoneOffset ZonedDateTime)))

(deftest calculate-expiration-test
  (let [creation (ZonedDateTime/of 2025 1 1 0 0 0 0 ZoneOffset/UTC)
        expiry #(str (.toInstant (utils/calculate-expiration creation %1 "1h" %2)))]
    ;; nil falls back to the 1h default; "30m" is under the 1d maximum and is kept.
    (is (= "2025-01-01T01:00:00Z" (expiry nil "1d")))
    (is (= "2025-01-01T00:30:00Z" (expiry "30m" "1d")))
    ;; "2y" is capped at the 1d maximum. A bare "90" is read as seconds, and a nil maximum sets no
    ;; cap.
    (is (= "2025-01-02T00:00:00Z" (expiry "2y" "1d")))
    (is (= "2025-01-01T00:01:30Z" (expiry "90" nil)))))

(deftest password-policy-test
  (let [policy {:minimum-length 8 :minimum-digits 2 :minimum-uppercase 1 :minimum-lowercase 1
                :minimum-special 1 :reject-login true}
        failures #(set (map :rule (validate-password policy % {:login "bob"} nil)))]
    (is (= #{} (failures "Str0ng!pw9")))
    ;; "abc1": 4 characters is fewer than 8, 1 digit is fewer than 2, and it has no uppercase or
    ;; special character. Its lowercase letters pass.
    (is (= #{"minimum-length" "minimum-digits" "minimum-uppercase" "minimum-special"} (failures "abc1")))
    ;; "BOB!X12345" has no lowercase letter and contains "bob" when case is ignored.
    (is (= #{"minimum-lowercase" "reject-login"} (failures "BOB!X12345")))
    ;; An empty policy reports no failures, even for an empty password.
    (is (empty? (validate-password {} "" {:login "bob"} nil)))))
