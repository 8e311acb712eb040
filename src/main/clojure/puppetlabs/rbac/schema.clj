;; Prismatic schemas for RBAC subjects, roles, tokens, activity reports, licences and the sign-in
;; pages' form and JSON inputs.
(ns puppetlabs.rbac.schema
  (:require [schema.core :as s])
  (:import (java.sql Timestamp)
           (java.time Instant)))

(def LicenseSchema
  {(s/optional-key :entitlements) [s/Str]
   (s/optional-key :start_date) Instant
   (s/optional-key :end_date) Instant
   s/Keyword s/Any})

;; A user or group as storage returns it. It has no :type key, which marks a report subject.
(def RbacSubject
  {:id s/Uuid
   :login s/Str
   s/Keyword s/Any})

(def RoleDescriptor
  {:id s/Int
   :display_name s/Str
   s/Keyword s/Any})

(def TokenMap
  {:user_id s/Uuid
   :creation Timestamp
   :expiration Timestamp
   s/Keyword s/Any})

(def ReportSubject
  {:id s/Uuid
   :name (s/maybe s/Str)
   :type s/Str})

(def ReportObject
  {:id s/Str
   :type s/Str
   :name (s/maybe s/Str)})

(def ReportEvent
  {:type s/Str
   :what s/Str
   :description s/Str
   :message s/Str})

(defn- report-schema
  [object-schema]
  {:commit {:service {:id s/Str}
            :object object-schema
            :subject ReportSubject
            :events [ReportEvent]}})

;; A report before add-object, with an empty object.
(def BaseReport (report-schema {}))

(def Report (report-schema ReportObject))

(defn permission->string
  [{:keys [object_type action instance]}]
  (str object_type ":" action ":" instance))

(def LoginOptions
  {(s/required-key "username") s/Str
   (s/required-key "password") s/Str
   (s/optional-key "redirect") s/Str})

(def ResetOptions
  {(s/required-key "token") s/Str
   (s/required-key "password") s/Str})

(def ResetToken
  {:reset-token s/Str
   :password s/Str})
