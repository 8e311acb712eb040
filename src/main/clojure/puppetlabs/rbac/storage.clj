;; Reads and deletes RBAC rows in PostgreSQL (schema: resources/rbac/schema.sql). Subjects come
;; back with their direct role ids, group ids and the role ids inherited from their groups; roles
;; with their permissions.
(ns puppetlabs.rbac.storage
  (:require [clojure.java.jdbc :as jdbc]))

(defn- ids
  [db sql id]
  ;; Each query selects its column as id, so :id collects the values in row order.
  (mapv :id (jdbc/query db [sql id])))

(defn- get-subject
  [db group? field value]
  ;; The is_group filter keeps users and groups apart even when they share a login.
  (when-let [subject (first (jdbc/query db [(str "SELECT id, login, display_name, is_group, is_revoked"
                                                 " FROM subjects WHERE is_group = ? AND "
                                                 ;; case admits only the id and login columns and
                                                 ;; throws IllegalArgumentException for any other
                                                 ;; field; the value itself is always a parameter.
                                                 (case field :id "id" :login "login") " = ?")
                                            group? value]))]
    ;; Three more queries per subject: direct roles, group memberships, and roles held by its
    ;; groups, where DISTINCT keeps a role once when two groups grant it.
    (let [id (:id subject)]
      (assoc subject
             :role_ids (ids db "SELECT role_id AS id FROM subject_roles WHERE subject_id = ?" id)
             :group_ids (ids db "SELECT group_id AS id FROM group_members WHERE user_id = ?" id)
             :inherited_role_ids (ids db (str "SELECT DISTINCT r.role_id AS id FROM group_members g"
                                              " JOIN subject_roles r ON r.subject_id = g.group_id"
                                              " WHERE g.user_id = ?")
                                      id)))))

(defn get-user
  "The user whose :id or :login is value, or nil."
  [db field value]
  (get-subject db false field value))

(defn get-group
  "The group whose :id or :login is value, or nil."
  [db field value]
  (get-subject db true field value))

(defn get-role
  "The role whose :id or :display_name is value, with its :permissions, or nil."
  [db field value]
  (when-let [role (first (jdbc/query db [(str "SELECT id, display_name FROM roles WHERE "
                                              (case field :id "id" :display_name "display_name") " = ?")
                                         value]))]
    ;; Permissions come back as rows of object_type, action and instance, the shape
    ;; permission->string joins with colons.
    (assoc role :permissions (jdbc/query db [(str "SELECT object_type, action, instance"
                                                  " FROM permissions WHERE role_id = ?")
                                             (:id role)]))))

(defn get-roles
  [db role-ids]
  ;; Duplicate ids are queried once, and ids with no role are dropped by keep.
  (keep #(get-role db :id %) (distinct role-ids)))

(defn get-disclaimer
  [db]
  (first (jdbc/query db ["SELECT disclaimer FROM disclaimer"])))

(defn get-token
  [db token-hash]
  ;; Lookup is by the hash from token->hash, the only form create-token! stores.
  (first (jdbc/query db [(str "SELECT user_id, creation, expiration, timeout, client, description"
                              " FROM tokens WHERE hash = ?")
                         token-hash])))

(defn delete-tokens-by-hash!
  [db token-hashes]
  (doseq [token-hash token-hashes]
    (jdbc/delete! db :tokens ["hash = ?" token-hash])))

(defn get-user-source
  "{:type source} for a user from a directory such as SAML; nil for local or unknown users."
  [db user-id]
  ;; A subject with no source, or an unknown id, gives nil.
  (when-let [source (:source (first (jdbc/query db ["SELECT source FROM subjects WHERE id = ?" user-id])))]
    {:type source}))

(defn get-reset-token
  [db token]
  (first (jdbc/query db ["SELECT token, sid, expiration FROM reset_tokens WHERE token = ?" token])))

(defn delete-reset-token
  "Deletes every reset token of the subject with id sid."
  [db sid]
  (jdbc/delete! db :reset_tokens ["sid = ?" sid]))
