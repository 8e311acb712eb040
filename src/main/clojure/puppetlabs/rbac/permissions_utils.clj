;; Decides whether a subject holds permissions written as object-type:action:instance strings. The
;; subject's own and inherited role ids are loaded as roles, and their permissions are merged into
;; one set. Each requested string is split, normalized for tasks and plans, and then matched
;; against that set, where a stored "*" instance matches any instance.
(ns puppetlabs.rbac.permissions-utils
  (:require [clojure.set :refer [union]]
            [clojure.string :as str]
            [puppetlabs.rbac.storage :as st]))

(defn split-perm-str
  "Transform a perm string of the form object-type:action:instance in to a list
   of those three elements as individual strings"
  [^String perm-str]
  ;; The limit of 3 keeps later colons in the instance, so "tasks:run:foo::init" gives ["tasks"
  ;; "run" "foo::init"].
  (str/split perm-str #":" 3))

(defn combine-permissions
  [permissions full-set]
  (union (set permissions) full-set))

(defn permissions-formatting
  [[object_type action instance]]
  (if (or (= object_type "tasks")
          (= object_type "plans"))
    ;; The anchored pattern strips "::init" only when it ends an instance, so "foo::init" becomes
    ;; "foo".
    (if (re-matches #"^[^:]*::init$" instance)
      [object_type action (str/replace instance #"::init" "")]
      [object_type action instance])
    [object_type action instance]))

(defn compare-permission
  [[object_type action instance] permission]
  (if (= (:object_type permission) object_type)
    (if (= (:action permission) action)
      (if (= (:instance permission) "*")
        true
        ;; A mismatched type or action yields nil, not false, so callers wrap the result in some?.
        (= (:instance permission) instance)))))

(defn compare-permissions
  "Helper function. Runs puppetlabs.rbac.permissions-utils/compare-permission on a seq of permissions"
  [permissions permissions_strings]
  (map #(some? (some (partial compare-permission
                               (permissions-formatting (split-perm-str %)))
                      permissions))
        permissions_strings))

(defn find-roles
  [db subject]
  ;; Storage is read only when the subject lacks :role_ids.
  (if (:role_ids subject)
    (concat (:role_ids subject)
            (:inherited_role_ids subject))
    (let [user (st/get-user db :id (:id subject))]
      (concat (:role_ids user)
              (:inherited_role_ids user)))))

(defn extract-permissions
  [db subject]
  (let [role-ids (find-roles db subject)
        roles (if (seq role-ids)
                (st/get-roles db role-ids)
                [])]
    ;; With no roles this gives nil, so any check returns false.
    (seq
      (reduce
        (fn [full-set role]
          (combine-permissions (:permissions role) full-set))
        #{}
        roles))))

(defn is-permitted?
  [db subject permissions_string]
  (let [perm-str (permissions-formatting (split-perm-str permissions_string))
        permissions (extract-permissions db subject)]
    (some? (some (partial compare-permission perm-str) permissions))))

(defn are-permitted?
  [db subject permissions_strings]
  (let [permissions (extract-permissions db subject)]
    ;; Returns booleans in the same order as the input strings.
    (compare-permissions permissions permissions_strings)))
