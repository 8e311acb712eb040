;; Builds audit reports with the reporting functions and checks that each one fits the rs/Report
;; schema and carries the expected messages. Subjects are named by display name and id, such as
;; "Name alice (<id>)". It also checks that group creation reports its roles and how old and new
;; maps are compared.
(ns puppetlabs.rbac.reporting-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [puppetlabs.rbac.reporting :as r]
            [puppetlabs.rbac.schema :as rs]
            [puppetlabs.rbac.storage :as st]
            [puppetlabs.test-helpers :as th]
            [schema.core :as sc])
  (:import (java.sql Timestamp)))

(use-fixtures :each th/with-clean-db)

;; Every call also asserts that the report fits the schema, so each builder below is schema-checked
;; as well.
(defn- messages [report]
  (is (nil? (sc/check rs/Report report)))
  (map :message (get-in report [:commit :events])))

(deftest report-builders-test
  ;; Timestamp 0 is the epoch, which appears below as 1970-01-01T00:00:00Z.
  (let [admin (th/add-subject! "admin")
        alice (th/add-subject! "alice")
        ts (Timestamp. 0)
        token {:user_id (:id alice) :creation ts :expiration ts}]
    (is (= ["Created with \"login\" set to \"bob\""]
           ;; Only the login is in the message; the nil email and the empty role_ids add nothing.
           (messages (r/create-report th/db :users admin (:id alice) "bob" {:login "bob" :email nil :role_ids []}))))
    (let [role-id (th/add-role! "Viewers" [])]
      (is (= [(str "User Name alice (" (:id alice) ") added to role Viewers")]
             ;; role_ids changes from [] to [role-id] and is_revoked from true to false, but only
             ;; the role addition appears in the messages.
             (messages (r/update-report th/db :users admin (:id alice) "alice"
                                        {:login "alice" :role_ids [] :is_revoked true}
                                        {:login "alice" :role_ids [role-id] :is_revoked false})))))
    (is (= ["User revoked."] (messages (r/revoke-report admin (:id alice) "alice"))))
    (is (= ["User reinstated."] (messages (r/restore-report admin (:id alice) "alice"))))
    (is (= [(str "User Name alice (" (:id alice) ") deleted.")]
           (messages (r/delete-report :users admin (:id alice) "Name alice"))))
    (is (= [(str "User Name alice (" (:id alice) ") logged in.")] (messages (r/login-report alice))))
    (is (= 1 (count (messages (r/password-reset-token-report admin alice)))))
    (is (= [(str "Password reset for user Name alice (" (:id alice) ").") "User reinstated."]
           ;; A reset for a revoked user adds a second message saying the user was reinstated.
           (messages (r/password-reset-report th/db (assoc alice :is_revoked true)))))
    (is (= [(str "Name alice (" (:id alice) ") revoked after 5 failed login attempts.")]
           (messages (r/locked-out-report alice 5))))
    (is (= [(str "Name alice (" (:id alice) ") generated an authentication token.")]
           (messages (r/token-generation-report th/db (select-keys alice [:id :login])))))
    (is (re-find #"belonging to Name alice .* issued at 1970-01-01T00:00:00Z"
                 (first (messages (r/token-revocation-report th/db admin token)))))
    ;; Once alice's row is deleted, the token report shows "Deleted user", so the owner's name is
    ;; looked up when the report is built.
    (jdbc/delete! th/db :subjects ["id = ?" (:id alice)])
    (is (re-find #"belonging to Deleted user"
                 (first (messages (r/token-revocation-report th/db admin token)))))
    ;; A login that matches no subject is shown with "(ID-UNAVAILABLE)" in place of an id.
    (is (re-find #"belonging to gone \(ID-UNAVAILABLE\)"
                 (first (messages (r/user-tokens-revocation-report th/db admin "gone")))))
    (is (= ["Permission users:edit:* removed from role Ops"]
           (messages (r/update-permissions-in-role-report
                      admin {:object_type "users" :action "edit" :instance "*"} {:id 3 :display_name "Ops"} :removed))))))

(deftest group-creation-reports-roles-test
  (let [admin (th/add-subject! "admin")
        ops (th/add-subject! "ops" :group? true)
        role-id (th/add-role! "Ops" [] (:id ops))
        group (st/get-group th/db :id (:id ops))
        sent (atom [])]
    (is (= [role-id] (:role_ids group)))
    ;; The send function is called twice, first with the group report and then with the roles
    ;; report, and the group itself is returned.
    (is (= group (r/report-creation-and-associate-roles! th/db admin #(swap! sent conj %) group)))
    (is (= [:user_groups :roles] (map #(keyword (get-in % [:commit :object :type])) @sent)))
    (is (= [(str "Group Name ops (" (:id ops) ") added to role Ops")] (messages (second @sent))))))

(deftest diffs-test
  ;; Vectors are compared as sets ([1 2] equals [2 1 1]), and nil equals nil.
  (is (empty? (r/compute-changed-keys {:ids [1 2] :a nil} {:ids [2 1 1] :a nil})))
  ;; :c is missing from the new map and is not reported; only :b, which changed from 2 to 3, is.
  (is (= [:b] (r/compute-changed-keys {:a 1 :b 2 :c 3} {:a 1 :b 3})))
  (let [admin (th/add-subject! "admin")
        alice (th/add-subject! "alice")
        bob (th/add-subject! "bob")
        role-id (th/add-role! "Viewers" [] (:id bob))
        old {:display_name "Viewers" :user_ids [(:id alice) (java.util.UUID/randomUUID)]
             :permissions [{:object_type "nodes" :action "view" :instance "*"}]}
        new {:display_name "Viewers" :user_ids [(:id bob)]
             :permissions [{:object_type "nodes" :action "view" :instance "web"}]}
        report (r/update-report th/db :roles admin role-id "Viewers" old new)]
    (is (= #{(str "User Name bob (" (:id bob) ") added to role Viewers")
             (str "User Name alice (" (:id alice) ") removed from role Viewers")
             "Permission nodes:view:web added to role Viewers"
             "Permission nodes:view:* removed from role Viewers"}
           (set (messages report))))
    ;; The first event is bob's addition, and its description is built from the field name and his
    ;; id.
    (is (= (str "update_roles_user_ids_" (:id bob))
           (-> report :commit :events first :description)))
    ;; When alice edits herself, the subject is named with the new login "amy"; when admin does the
    ;; edit, the subject is admin.
    (is (= {:id (:id alice) :name "amy" :type "users"}
           (get-in (r/update-report th/db :users alice (:id alice) "amy" {:login "alice"} {:login "amy"})
                   [:commit :subject])))
    (is (= {:id (:id admin) :name "admin" :type "users"}
           (get-in (r/update-report th/db :users admin (:id alice) "amy" {:login "alice"} {:login "amy"})
                   [:commit :subject])))))
