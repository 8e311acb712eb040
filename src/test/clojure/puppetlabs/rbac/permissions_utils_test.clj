;; Checks permission strings of the form object:action:instance. A role can be held directly or
;; through membership in a group, and the instance "*" matches any instance.
(ns puppetlabs.rbac.permissions-utils-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is use-fixtures]]
            [puppetlabs.rbac.permissions-utils :as p]
            [puppetlabs.test-helpers :as th]))

(use-fixtures :each th/with-clean-db)

(deftest permission-checks-test
  (let [alice (th/add-subject! "alice")
        ops (th/add-subject! "ops" :group? true)]
    (th/add-role! "Viewers" [["nodes" "view_data" "*"] ["tasks" "run" "mymod"]] (:id alice))
    (th/add-role! "Ops" [["users" "edit" "42"]] (:id ops))
    (jdbc/insert! th/db :group_members {:user_id (:id alice) :group_id (:id ops)})
    (is (p/is-permitted? th/db alice "nodes:view_data:web01"))
    (is (not (p/is-permitted? th/db alice "nodes:edit:web01")))
    ;; The instance "mymod" grants "mymod" and "mymod::init" but not "mymod::other".
    (is (= [true true true false false]
           (p/are-permitted? th/db alice ["users:edit:42" "tasks:run:mymod::init" "tasks:run:mymod"
                                          "tasks:run:mymod::other" "users:edit:43"])))
    (is (not (p/is-permitted? th/db (th/add-subject! "nobody") "nodes:view_data:web01")))
    ;; An explicit empty :role_ids on the subject map is honoured, even though the database grants
    ;; alice roles.
    (is (not (p/is-permitted? th/db (assoc alice :role_ids []) "nodes:view_data:web01")))))
