;; Checks what storage reads back for subjects, roles and user sources, and creates tokens through
;; the permissioned layer, which checks credentials and records reports.
(ns puppetlabs.rbac.storage-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [puppetlabs.rbac.auth-ui.main :as main]
            [puppetlabs.rbac.sql-utils :refer [sql-timestamp->str]]
            [puppetlabs.rbac.storage :as st]
            [puppetlabs.rbac.storage.permissioned :as pm]
            [puppetlabs.rbac.utils :as utils]
            [puppetlabs.test-helpers :as th])
  (:import (clojure.lang ExceptionInfo)
           (java.time ZoneOffset ZonedDateTime)))

(use-fixtures :each th/with-clean-db)

;; alice holds Viewers directly and Admins through the admins group. get-user keeps these apart as
;; role_ids and inherited_role_ids, and looking her up by login or by id gives the same map.
(deftest subjects-and-roles-test
  (let [alice (th/add-subject! "alice" :source "SAML")
        admins (th/add-subject! "admins" :group? true)
        direct (th/add-role! "Viewers" [["nodes" "view_data" "*"]] (:id alice))
        inherited (th/add-role! "Admins" [["users" "edit" "*"]] (:id admins))]
    (jdbc/insert! th/db :group_members {:user_id (:id alice) :group_id (:id admins)})
    (let [user (st/get-user th/db :login "alice")]
      (is (= [[direct] [(:id admins)] [inherited] false]
             ((juxt :role_ids :group_ids :inherited_role_ids :is_group) user)))
      (is (= user (st/get-user th/db :id (:id alice)))))
    ;; get-group finds only groups, so alice's login gives nil.
    (is (nil? (st/get-group th/db :login "alice")))
    (is (= [inherited] (:role_ids (st/get-group th/db :id (:id admins)))))
    (is (= [{:object_type "users" :action "edit" :instance "*"}]
           (:permissions (st/get-role th/db :display_name "Admins"))))
    ;; The repeated id gives one result and the unknown id 999 is skipped.
    (is (= ["Viewers" "Admins"] (map :display_name (st/get-roles th/db [direct inherited direct 999]))))
    (is (= {:type "SAML"} (st/get-user-source th/db (:id alice))))
    ;; A group added with no source gives nil.
    (is (nil? (st/get-user-source th/db (:id admins))))))

(deftest create-token-test
  (let [alice (th/add-subject! "alice")
        creation (ZonedDateTime/of 2030 1 1 0 0 0 0 ZoneOffset/UTC)
        reports (atom [])
        create! #(pm/create-token! th/db (partial swap! reports conj) (main/authenticator th/db) "alice" %
                                   creation (.plusHours creation 2)
                                   {:timeout "60m" :client "PE Console" :description "console"})
        token (create! "secret1")
        row (st/get-token th/db (utils/token->hash token))]
    ;; The stored timestamps read back as the UTC instants they were given.
    (is (= [(:id alice) "2030-01-01T00:00:00Z" "2030-01-01T02:00:00Z" "60m" "PE Console"]
           [(:user_id row) (sql-timestamp->str (:creation row)) (sql-timestamp->str (:expiration row))
            (:timeout row) (:client row)]))
    (is (= ["login" "token-generation"] (map #(get-in % [:commit :events 0 :type]) @reports)))
    (is (thrown? ExceptionInfo (create! "wrong")))
    (jdbc/execute! th/db ["UPDATE subjects SET is_revoked = true"])
    ;; Once every subject is revoked, even the correct password throws.
    (is (thrown? ExceptionInfo (create! "secret1")))
    (st/delete-tokens-by-hash! th/db [(utils/token->hash token)])
    (is (nil? (st/get-token th/db (utils/token->hash token))))))
