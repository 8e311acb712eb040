;; Builds activity-service report maps that describe RBAC changes: a base report holding the acting
;; subject, one object and an event list, then events produced by diffing an entity's old and new
;; data. create-report and update-report run base-report, then add-object, then set-events, which
;; finds changed keys and hands each to set-events-for-key. That function either emits a plain "set
;; to" event or expands association and permission lists into one event per added or removed item,
;; reading the database through db to name the linked users, groups and roles. The other functions
;; build fixed single-purpose reports for login, deletion, revocation and tokens.
;; report-creation-and-associate-roles! is the only one that sends reports, through a report!
;; function the caller supplies.
(ns puppetlabs.rbac.reporting
  (:require [clojure.string :as str]
            [clojure.set :refer [difference]]
            [schema.core :as sc]
            [puppetlabs.kitchensink.core :refer [mapvals]]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.rbac.schema :as rs]
            [puppetlabs.rbac.storage :as st]
            [puppetlabs.rbac.sql-utils :refer [sql-timestamp->str]]
            [clojure.tools.logging :as log]))

;; Written into every report's :commit :service :id.
(def service-id "rbac")

;; Used by add-object so nil object fields become "". Only nil is replaced, so false stays false.
(defn empty-if-nil [x]
  (if (nil? x)
    ""
    x))

;; The input schema is chosen by whether the map has :type. Any map that fails the RbacSubject
;; check is copied through unchanged as an already-shaped report subject. An RBAC subject becomes
;; {:id id :name login :type "users"}.
(sc/defn ^:always-validate base-report :- rs/BaseReport
  "Given an rbac subject, produce an empty data structure suitable for
  sending to the activity service."
  [subject :- (sc/if (fn [x] (contains? x :type))
                rs/ReportSubject
                rs/RbacSubject)]
  {:commit
   {:service {:id service-id}
    :object {}
    ;; subjects that are not RBAC subjects are already in report form
    :subject (if (some? (sc/check rs/RbacSubject subject))
               subject
               {:id (:id subject)
                :name (:login subject)
                :type "users"})
    :events []}})

(sc/defn ^:always-validate add-event :- rs/Report
  "Given an existing report and an event, add the event to the report."
  [report :- rs/Report
   event :- rs/ReportEvent]
  ;; conj on the initial vector appends the event at the end.
  (update-in report [:commit :events] conj event))

(sc/defn ^:always-validate add-events :- rs/Report
  "Given an existing report and a list of events, add the events to the report."
  [report :- rs/Report
   events :- [rs/ReportEvent]]
  ;; concat keeps order, placing the new events after any existing ones.
  (update-in report [:commit :events] concat events))

(sc/defn ^:always-validate add-object :- rs/Report
  "Given an existing report and an object map, add the object to the report."
  [report :- rs/BaseReport
   object :- rs/ReportObject]
  ;; constantly replaces the whole :object, so any earlier object is discarded rather than merged.
  (update-in report [:commit :object] (constantly (mapvals empty-if-nil object))))

;; The id is stringified (42 becomes "42"). The type goes through name, so :user_groups gives
;; "user_groups", and a string such as "users" passes unchanged.
(defn object
  "Given a keyword object type, an object id, and an object display
  name, produces an object map suitable for adding to a report."
  [object-type id display-name]
  {:id (str id)
   :type (name object-type)
   :name display-name})

(defn make-desc
  "Simple function that takes a collection of strings and/or keywords
  and joins them with _. For use with event description field for
  activity service."
  [& things]
  ;; For example, (make-desc :update :roles :user_ids "7") gives "update_roles_user_ids_7". Each
  ;; argument must be a keyword, symbol or string for name to accept it.
  (str/join "_"
            (map name things)))

(defn event
  "Given a keyword event type, an object type, a prose message and an
  optional event description, returns an event map suitable for adding
  to a report."
  [event-type object-type message & [desc]]
  ;; When no desc is given, (event :create :users "msg") gets the description "create_users".
  (let [event-type (name event-type)
        what (name object-type)
        desc (or desc (make-desc event-type what))]
    {:type event-type
     :what what
     :description desc
     :message message}))

;; The test is coll?, not sequential?, so maps and sets are also compared as sets. Order and
;; duplicates are ignored: [1 2 2] equals [2 1]. Because (set nil) is #{}, a missing old value and
;; an empty new collection also count as equal.
(defn choose-comparator
  "Given a value, returns a function suitable for computing equality
  on two values of the given value's type.

  Only supports sequentials; uses = for non-sequentials."
  [value]
  (if (coll? value)
    (fn [x y]
      (= (set x)
         (set y)))
    =))

(defn has-changed?
  "Given two maps and a key, checks to see if that key differs across the two maps."
  [old-data new-data key]
  ;; The comparator is picked from the new value's type, and both maps are called as functions, so
  ;; neither may be nil.
  (let [old-value (old-data key)
        new-value (new-data key)
        equal? (choose-comparator new-value)]
    (not (equal? old-value new-value))))

;; Only keys present in new-data are examined, so a key dropped from new-data is never reported.
;; Old {:a 1 :b 2} with new {:a 1 :b 3} gives (:b).
(defn compute-changed-keys
  "Given two maps, returns a list of keys that differ"
  [old-data new-data]
  (let [changed-key? (partial has-changed? old-data new-data)]
    (filter changed-key?
            (keys new-data))))

(defn basic-set-msg
  "Given a map, an event-type (:create or :update) and a key, produces
  a prose message about the value of the key. The message is different
  based on the event-type."
  [event-type new-data k]
  ;; A nil value is shown as an empty string, e.g. "email" set to "".
  (let [v (if (nil? (new-data k))
            ""
            (new-data k))
        k (name k)]
    (if (= :create event-type)
      (i18n/trs "Created with \"{0}\" set to \"{1}\"" k v)
      (i18n/trs "\"{0}\" set to \"{1}\"" k v))))

(defn associated-delta
  "Given a single-arity function that fetches an entity from the
  database, and lists of old and new associated things (either
  numerical IDs, UUIDs or permission maps), creates a map of the form:

  {:entities-added [<thing0> <thing1>]
   :entities-removed [<thing2> <thing3>]}

  In the case of permissions, simply pass the identity function as
  getter since they're already maps."
  [getter old-ids new-ids]
  ;; Both lists become sets, so order and duplicates do not matter. With old [1 2] and new [2 3],
  ;; added is (getter 3) and removed is (getter 1). The getter's nil results are dropped, so IDs
  ;; with no stored entity vanish from both lists.
  (let [new-ids (set new-ids)
        old-ids (set old-ids)]
    {:entities-added   (filter some? (map getter (difference new-ids old-ids)))
     :entities-removed (filter some? (map getter (difference old-ids new-ids)))}))

(defn associated-entity-getter
  "Given a db map and a key for an associated IDs vector in an RBAC entity (such
  as the :user_ids fields of roles and groups), return a unary function that
  takes one of those IDs and fetches the entity of the appropriate type with
  that ID from the database."
  [db field-keyword]
  ;; case has no default, so any other key throws IllegalArgumentException. Each getter already has
  ;; db and the :id lookup field bound, leaving only the ID to pass.
  (case field-keyword
    :user_ids (partial st/get-user db :id)
    :group_ids (partial st/get-group db :id)
    :role_ids  (partial st/get-role db :id)
    :inherited_role_ids (partial st/get-role db :id)))

(defn associated-delta-by-key
  "This is a dispatcher for generating added and removed associated objects
  based on a given key.

  Given a db map, a key  that specifies a list of associated things (:role_ids,
  :group_ids, or :user_ids), and an old and new object, return a map of the
  entities-added/removed."
  [db k old-data new-data]
  ;; The key picks both the getter and the fields read from the two maps. Passing {} as old-data
  ;; reports every associated ID as added.
  (let [getter (associated-entity-getter db k)]
    (associated-delta getter
                      (k old-data)
                      (k new-data))))

(defn event-for-role-membership-change
  "This function produces an event map based on:
   * event-type (:create or :update)
   * object-type (:roles, :user_groups, or :users)
   * role (a role map from the database)
   * k (the key that houses the membership info, either :role_ids, :user_ids, or :group_ids)
   * direction (either 'added to' or 'removed from')
   * subj (a subject map from the database)

   The resulting event's message will look something like:

   'User Sharon Olds (<uuid>) added to role Administrators'"
  [event-type object-type role k direction subj]
  ;; When the object is a role, the description names the member that changed; otherwise it names
  ;; the role. A role update adding user 7 via :user_ids gives "update_roles_user_ids_7".
  (let [id-for-desc (if (= :roles object-type)
                      (:id subj)
                      (:id role))
        subj-name (:display_name subj)
        subj-id   (:id subj)
        role-name (:display_name role)
        msg (case direction
              :added   (if (:is_group subj)
                         (i18n/trs "Group {0} ({1}) added to role {2}" subj-name subj-id role-name)
                         (i18n/trs "User {0} ({1}) added to role {2}" subj-name subj-id role-name))
              :removed (if (:is_group subj)
                         (i18n/trs "Group {0} ({1}) removed from role {2}" subj-name subj-id role-name)
                         (i18n/trs "User {0} ({1}) removed from role {2}" subj-name subj-id role-name)))]

    (event event-type
           object-type
           msg
           (make-desc event-type object-type k (str id-for-desc)))))

(defn valid-key-for-object-type?
  "Given an object-type and a key name, this function checks whether
  the combination makes sense. It exists for ensuring that we are
  always looking up the right associated things."
  [object-type k]
  ;; Users and user groups are checked only against :role_ids, and roles only against :group_ids or
  ;; :user_ids. Every other pairing is false, which makes set-events-for-role-change return [].
  (cond (= :users object-type)
        (= :role_ids k)

        (= :user_groups object-type)
        (= :role_ids k)

        (= :roles object-type)
        (or (= :group_ids k)
            (= :user_ids k))

        :else false))

(defn make-event-for-role-change-by-subj
  "Wrapper around event-for-role-membership-change that produces a
  function that takes a direction string ('added to' 'removed from')
  and a subject and produces an event about that change.

  Takes a role map from the database as the first argument."
  [role event-type object-type k]
  ;; Fixes the role; each call supplies the member user or group that changed.
  (fn [direction subj]
    (event-for-role-membership-change event-type
                                      object-type
                                      role
                                      k
                                      direction
                                      subj)))

(defn make-event-for-role-change-by-role
  "Wrapper around event-for-role-membership-change that produces a
  function that takes a direction string ('added to' 'removed from')
  and a role and produces an event about that change.

  Takes a subject map from the database as the first argument."
  [subj event-type object-type k]
  ;; Fixes the user or group; each call supplies the role that changed.
  (fn [direction role]
    (event-for-role-membership-change event-type
                                      object-type
                                      role
                                      k
                                      direction
                                      subj)))

(defn set-events-for-role-change
  "Given a database map, an event-type (:create or :update), an
  object-type (:roles, :user_groups, :users), maps of old and new
  data, and the associated id key that is being changed, generates a
  list of add/remove events that describe the role modifications."
  [db event-type object-type old-data new-data k]
  ;; Filtering the pairing first also keeps associated-entity-getter from throwing on keys it
  ;; lacks.
  (if (valid-key-for-object-type? object-type k)
    (let [associated-getter    (associated-entity-getter db k)
          {entities-added :entities-added
           entities-removed :entities-removed} (associated-delta associated-getter
                                                                 (old-data k)
                                                                 (new-data k))
          the-entity (case object-type
                       :roles (st/get-role db :display_name (:display_name new-data))
                       :user_groups (st/get-group db :login (:login new-data))
                       :users (st/get-user db :login (:login new-data)))
          make-event (if (= object-type :roles)
                       (make-event-for-role-change-by-subj the-entity event-type object-type k)
                       (make-event-for-role-change-by-role the-entity event-type object-type k))]

      ;; All added events come before all removed events.
      (concat
       (map (partial make-event :added) entities-added)
       (map (partial make-event :removed) entities-removed)))
    []))

(defn event-for-permission-change
  "Given an event-type (:create, :update), a map of role data, a
  direction string ('added to' or 'removed from') and a permission
  map, generate an event map that reflects whether the permission was
  added or removed.

  The resulting event will have a message like:

  Permission users:edit:* removed from role Typists"
  [event-type role-data direction permission]
  ;; With the docstring's example, the description becomes "update_roles_permissions_users:edit:*".
  ;; new-data supplies the role's display name.
  (let [perm-str (rs/permission->string permission)
        msg (case direction
              :added (i18n/trs "Permission {0} added to role {1}"
                               perm-str
                               (:display_name role-data))
              :removed (i18n/trs "Permission {0} removed from role {1}"
                                 perm-str
                                 (:display_name role-data)))]
    (event event-type
           :roles
           msg
           (make-desc event-type :roles :permissions perm-str))))

(defn set-events-for-permissions
  "Given a db map, an event-type (:create, :update) and a map of old
  and new data, generates a list of events that reflect changes to the
  role's :permissions list."
  [event-type old-data new-data]
  ;; Permissions are already maps, so identity is the getter, and the set difference compares whole
  ;; permission maps. A permission whose fields change shows up as one removal and one addition.
  (let [old-perms (:permissions old-data)
        new-perms (:permissions new-data)
        {entities-added :entities-added
         entities-removed :entities-removed} (associated-delta identity
                                                               old-perms
                                                               new-perms)
        make-event (partial event-for-permission-change
                            event-type
                            new-data)]
    (concat
     (map (partial make-event :added) entities-added)
     (map (partial make-event :removed) entities-removed))))

(defn set-events-for-key
  "This function is a dispatcher for generating events based on which
  key on a given entity was changed. All RBAC entities are handled. We
  special case on associated fields (users, groups, roles) and
  sensitive fields (currently just :password from directory
  settings). Other fields get a basic event detailing the new value."
  [db event-type object-type old-data new-data k]
  ;; All arguments are bound up front, so each association branch below calls it with no arguments.
  (let [role-change-events (partial set-events-for-role-change
                                    db
                                    event-type
                                    object-type
                                    old-data
                                    new-data
                                    k)]
    ;; All three association keys take the same path; valid-key-for-object-type? then decides
    ;; whether that key yields events for this object type.
    (cond
      (= :user_ids k)
      (role-change-events)

      (= :group_ids k)
      (role-change-events)

      (= :role_ids k)
      (role-change-events)

      (= :permissions k)
      (set-events-for-permissions event-type
                                  old-data
                                  new-data)

      ;; This branch returns a single event map while the others return sequences; set-events
      ;; flattens both shapes. It never reads db, so callers may pass nil.
      (= :is_revoked k)
      (event event-type
             object-type
             (if (:is_revoked new-data)
               (i18n/trs "User revoked.")
               (i18n/trs "User reinstated.")))

      ;; The password value never appears in the message; only the fact of the change is recorded.
      (= :password k)
      (event event-type
             object-type
             (i18n/trs "Password updated.")
             (make-desc event-type object-type k))

      :else
    ;; Every other changed key gets one event whose message quotes the new value.
    (event event-type
           object-type
           (basic-set-msg event-type new-data k)
           (make-desc event-type object-type k)))))

(defn set-events
  "Given a keyword object-type and two maps, produces a list of events
  suitable for adding to a report that describe any changed keys
  between the two maps."
  [db event-type object-type old-data new-data]
  ;; flatten unwraps the per-key sequences into one seq of events but leaves the event maps intact,
  ;; because maps are not sequential.
  (flatten (mapv (partial set-events-for-key
                          db
                          event-type
                          object-type
                          old-data
                          new-data)
                 (compute-changed-keys old-data new-data))))

(defn create-report
  "Given a keyword object type, an rbac subject, an entity id, an
  entity display name, and a map, produces a map suitable for
  report-activity! that describes the creation of the entity."
  [db object-type subject id display-name data]
  ;; Diffing against {} reports every key of data with a non-nil, non-empty value. A nil field
  ;; equals the missing old value, and an empty list equals it as an empty set, so neither yields
  ;; an event.
  (-> (base-report subject)
      (add-object (object object-type id display-name))
      (add-events (set-events db
                              :create
                              object-type
                              {}
                              data))))

(defn update-report
  "Given a keyword object type, an rbac subject, an entity id, an
  entity display name, the entity's original data and the entity's new
  data, produces a map suitable for report-activity! that describes
  the updating of the entity."
  [db object-type subject id display-name old-data new-data]
  ;; When a user changes their own login, the actor is rewritten to the entity id and the new
  ;; login. A user "amy" renamed to "amy2" by themself is reported as acting as "amy2". The match
  ;; is on the subject's login equal to the old login.
  (let [subject (if (and (= :users object-type)
                         (not= (:login old-data) (:login new-data))
                         (= (:login subject) (:login old-data)))
                  {:id id
                   :name (:login new-data)
                   :type "users"}
                  subject)]
    (-> (base-report subject)
        (add-object (object object-type id display-name))
        (add-events (set-events db
                                :update
                                object-type
                                ;; :is_revoked is dropped so updates never emit revoke or reinstate
                                ;; events; revoke-report and restore-report cover those.
                                (dissoc old-data :is_revoked)
                                (dissoc new-data :is_revoked))))))

(defn associated-report
  "Given a db map, an object-type, an rbac subject, the id and name of the
  object the report is for, the direction of change ('added to' or 'removed
  from'), the role and subject (user or group) affected by the change, and the
  key the change was contained in, create a report.

  This report contains a single :update event with the role membership change
  ('User/group Foo (<id>) added to/removed from role Bar')."
  [object-type subject id display-name direction role subj k]
  ;; Always one :update event, built by the same message code that set-events uses for membership
  ;; changes.
  (-> (base-report subject)
      (add-object (object object-type id display-name))
      (add-event (event-for-role-membership-change :update
                                                   object-type
                                                   role
                                                   k
                                                   direction
                                                   subj))))

(sc/defn associated-report-by-object-type
  "Given a db map, an object type, an rbac subject, the direction of change
  ('added to' or 'removed from'), a role, and a subject (user or group), create a
  report for the associated object change based off of the object type."
  [object-type :- (sc/enum :users :user_groups :roles)
   subject :- rs/RbacSubject
   direction :- (sc/enum :added :removed)
   role :- rs/RoleDescriptor
   subj]
  ;; Users and groups become the report object through their own id and login; for :roles the role
  ;; is the object. Each type also fixes the association key used in the description. There is no
  ;; :always-validate, so the :else branch is what rejects other types when validation is off.
  (cond
   (= :users object-type) (associated-report :users subject (:id subj) (:login subj) direction role subj :user_ids)
   (= :user_groups object-type) (associated-report :user_groups subject (:id subj) (:login subj) direction role subj :group_ids)
   (= :roles object-type) (associated-report :roles subject (:id role) (:display_name role) direction role subj :role_ids)
   :else (throw (IllegalArgumentException. (str "No matching clause: " object-type)))))

(defn report-creation-and-associate-roles!
  [db subject report! new-group]
  ;; Diffing against {} makes every role in new-group count as added.
  (let [assoc-roles (:entities-added (associated-delta-by-key db :role_ids {} new-group))]
    ;; The creation report is sent first, then one membership report per role, each with that role
    ;; as its object. new-group is returned for the caller to keep using.
    (report! (create-report db :user_groups subject (:id new-group) (:login new-group) new-group))
    (doseq [role assoc-roles]
      (report! (associated-report-by-object-type :roles subject :added role new-group)))
    new-group))

(defn revoke-report
  "Given an RBAC subject, a user ID, and the user's display name, produce
  a report map consumable by report-activity! that describes the revocation of
  the user."
  [subject id display-name]
  (-> (base-report subject)
      (add-object (object :users id display-name))
      ;; A nil db works here because only :is_revoked differs, and that branch never reads db. The
      ;; result is a single "User revoked." event.
      (add-events (set-events nil
                              :update
                              :users
                              {:is_revoked false}
                              {:is_revoked true}))))

(defn restore-report
  "Given an RBAC subject, a user ID, and the user's display name, produce
  a report map consumable by report-activity! that describes the reinstation of
  the user."
  [subject id display-name]
  (-> (base-report subject)
      ;; Reverse of revoke-report: the same single-key diff yields one "User reinstated." event.
      (add-object (object :users id display-name))
      (add-events (set-events nil
                              :update
                              :users
                              {:is_revoked true}
                              {:is_revoked false}))))

(defn delete-report
  "Given a keyword object type, an rbac subject, an entity id, and an
  entity display name, produces a map suitable for report-activity!
  that describes the deletion of the entity. Optionally provide a custom message,
  otherwise uses the default message for the given object type."
  ;; The event uses the default description, e.g. "delete_roles".
  ([object-type subject id display-name message]
   (-> (base-report subject)
       (add-object (object object-type id display-name))
       (add-event (event :delete object-type message))))
  ([object-type subject id display-name]
   ;; case has no default, so object types not listed throw IllegalArgumentException. For
   ;; :workspace-roles, id fills the role slot and display-name the workspace slot.
   (let [message (case object-type
                   :saml_settings (i18n/trs "Removed the SAML configuration with id {0}." id)
                   :configuration (i18n/trs "Configuration option {0} deleted." display-name)
                   :directory_server_settings (i18n/trs "Removed LDAP configuration with id {0}." id)
                   :workspace-roles (i18n/trs "Role {0} deleted from {1} workspace." id display-name)
                   :roles (i18n/trs "Role {0} ({1}) deleted." display-name id)
                   :users (i18n/trs "User {0} ({1}) deleted." display-name id)
                   :user_groups (i18n/trs "User group {0} ({1}) deleted." display-name id))]
     (delete-report object-type subject id display-name message))))

(defn login-report
  [{:keys [id login display_name] :as user}]
  ;; The logged-in user map serves as its own subject; base-report reshapes it if it passes the
  ;; RbacSubject check.
  (-> (base-report user)
      (add-object (object "users" id login))
      (add-event (event :login "users" (i18n/trs "User {0} ({1}) logged in." display_name id)))))

(defn password-reset-token-report
  [subject {:keys [id login display_name]}]
  ;; subject is the actor. The second map is the user the token was generated for, and it fills the
  ;; object and message.
  (-> (base-report subject)
      (add-object (object "users" id login))
      (add-event (event :generate-password-reset-token
                        "users"
                        (i18n/trs "A password reset token was generated for user {0} ({1})."
                                  display_name
                                  id)))))

(defn password-reset-report
  [db {:keys [id login display_name] :as user}]
  ;; The user is the actor, built in report form so base-report passes it through unchanged.
  (let [subject {:name login
                 :id id
                 :type "users"}
        add-unrevoked-event
        (fn [report]
          ;; A revoked user is reinstated by the reset. Diffing the user against the same map with
          ;; :is_revoked false changes only that key, adding one "User reinstated." event after the
          ;; reset event.
          (if (:is_revoked user)
            (add-events report
                        (set-events db
                                    :update
                                    :users
                                    user
                                    (assoc user :is_revoked false)))
            report))]
    (-> (base-report subject)
        (add-object (object "users" id login))
        (add-event (event :password-reset
                          "users"
                          (i18n/trs "Password reset for user {0} ({1})."
                                    display_name
                                    id)))
        add-unrevoked-event)))

(defn locked-out-report
  [{:keys [id display_name login]} tries]
  ;; The locked-out user is also the actor. tries only appears in the message, e.g. "... revoked
  ;; after 5 failed login attempts."
  (-> (base-report {:name login
                    :id id
                    :type "users"})
      (add-object (object "users" id login))
      (add-event (event :user-revoked
                        "users"
                        (i18n/trs "{0} ({1}) revoked after {2} failed login attempts."
                                  display_name id tries)))))

(defn token-generation-report
  [db {:keys [id login]}]
  ;; The input map carries only id and login, so the display name is read from the database.
  (let [{:keys [display_name]} (st/get-user db :id id)]
    (-> (base-report {:name login
                      :id id
                      :type "users"})
        (add-object (object "users" id login))
        (add-event (event :token-generation
                          "users"
                          (i18n/trs "{0} ({1}) generated an authentication token."
                                    display_name id))))))

(sc/defn ^:always-validate token-revocation-report* :- rs/Report
  [{:keys [display_name login id]}
   token-user :- (sc/maybe rs/RbacSubject)
   token :- rs/TokenMap]
  ;; token-user is nil when the owner no longer exists. The id then comes from the token's
  ;; :user_id, and the name and login fall back to translated placeholders.
  (let [token-id (or (:id token-user) (:user_id token))
        token-display-name (or (:display_name token-user)
                               (i18n/trs "Deleted user"))
        token-login (or (:login token-user)
                        (i18n/trs "removed"))
        issue-time (sql-timestamp->str (:creation token))
        expiration-time (sql-timestamp->str (:expiration token))
        log-entry (i18n/trs
                    "{0} ({1}) revoked an authentication token belonging to {2} ({3}), issued at {4} and expiring at {5}."
                    display_name id token-display-name token-id issue-time expiration-time)]
    ;; The same text is logged at info level and used as the event message.
    (log/info log-entry)
    (-> (base-report {:name login
                      :id id
                      :type "users"})
        (add-object (object "users" token-id token-login))
        (add-event (event :token-revocation
                          "users"
                          log-entry)))))

(sc/defn ^:always-validate token-revocation-report :- rs/Report
  [db
   subject
   token :- rs/TokenMap]
  ;; Both the acting user and the token's owner are loaded by id. The owner may be nil, which the
  ;; starred function allows.
  (let [subj-id (:id subject)
        full-subject (st/get-user db :id subj-id)
        token-user (st/get-user db :id (:user_id token))]
    (token-revocation-report* full-subject token-user token)))


(defn- user-tokens-revocation-report*
  [{:keys [display_name login id]}
   target-user]
  (let [target-display-name (:display_name target-user)
        target-login (:login target-user)
        target-user-id (:id target-user)]
     ;; The actor is the full subject's login and id; the object is the user whose tokens were
     ;; revoked.
     (-> (base-report {:name login
                       :id id
                       :type "users"})
         (add-object (object "users" target-user-id target-login))
         (add-event (event :token-revocation
                           "users"
                           (i18n/trs
                             "{0} ({1}) revoked all authentication tokens belonging to {2} ({3})."
                             display_name id target-display-name target-user-id))))))

(defn user-tokens-revocation-report [db subject target-username]
  ;; If no stored user has the target login, a placeholder reuses the login as the display name and
  ;; a translated marker as the id.
  (let [subj-id (:id subject)
        full-subject (st/get-user db :id subj-id)
        target-user (or (st/get-user db :login target-username)
                        {:display_name target-username
                         :login target-username
                         :id (i18n/trs "ID-UNAVAILABLE")})]
    (user-tokens-revocation-report* full-subject target-user)))

(defn update-permissions-in-role-report
  [subject permission role direction]
  ;; direction must be :added or :removed for event-for-permission-change. The role is both the
  ;; report object and the source of the message's role name.
  (-> (base-report subject)
      (add-object (object "roles" (:id role) (:display_name role)))
      (add-event (event-for-permission-change :update role direction permission))))
