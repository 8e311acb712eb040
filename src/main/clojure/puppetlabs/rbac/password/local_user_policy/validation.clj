;; The local-user password policy: each rule that the policy map sets is checked against a new
;; password. Policy keys: :minimum-length, :minimum-digits, :minimum-uppercase,
;; :minimum-lowercase, :minimum-special, and :reject-login (no password containing the login).
(ns puppetlabs.rbac.password.local-user-policy.validation
  (:require [clojure.string :as str]
            [puppetlabs.i18n.core :as i18n]))

;; Counts the non-overlapping matches of re in a string.
(defn- counter [re] #(count (re-seq re %)))

;; Each rule pairs a policy key, a message whose {0} is the minimum, and a measure; anything
;; neither letter nor digit, including a space or underscore, counts as special.
(def ^:private minimum-rules
  [[:minimum-length "Must be at least {0} characters long." count]
   [:minimum-digits "Must contain at least {0} digits." (counter #"\d")]
   [:minimum-uppercase "Must contain at least {0} uppercase letters." (counter #"\p{Lu}")]
   [:minimum-lowercase "Must contain at least {0} lowercase letters." (counter #"\p{Ll}")]
   [:minimum-special "Must contain at least {0} special characters." (counter #"[^\p{L}\d]")]])

(defn policy-results
  "One result per rule that policy sets: {:rule :friendly-text :compliant}."
  [policy password subject]
  ;; str turns a nil password into the empty string, which fails any positive minimum.
  (let [password (str password)]
    (concat
     ;; Results follow the order of minimum-rules, and a rule whose key is absent or nil yields no
     ;; result.
     (for [[k text measure] minimum-rules
           :let [minimum (get policy k)]
           :when minimum]
       {:rule (name k)
        :friendly-text (i18n/tru text minimum)
        :compliant (>= (measure password) minimum)})
     ;; The login check ignores case and applies only when the subject has a login: login Alice
     ;; fails password xALICE9.
     (when (and (:reject-login policy) (:login subject))
       [{:rule "reject-login"
         :friendly-text (i18n/tru "Must not contain the login.")
         :compliant (not (str/includes? (str/lower-case password)
                                        (str/lower-case (:login subject))))}]))))

(defn validate-password
  "The policy's rules that password fails for subject; empty when it is valid."
  [policy password subject _db]
  (remove :compliant (policy-results policy password subject)))
