;; Schemas of the jobs handlers: what the front end sends and receives, and what the orchestrator
;; is sent.
(ns puppetlabs.pe-console-middleware.jobs.schema
  (:require [schema.core :as s]))

(defn- optional
  "A map schema in which every key of m is optional."
  [m]
  ;; Only top-level keys change; nested map schemas keep their required keys.
  (into {} (map (fn [[k v]] [(s/optional-key k) v]) m)))

(def TaskResults
  {:output s/Str
   :payload (s/maybe s/Str)
   :error (s/maybe s/Str)})

(def JobNode
  {:id s/Str
   :job s/Str
   :runTime s/Num
   :taskResult TaskResults
   :transport s/Str
   s/Keyword s/Any})

;; Keys shared by the orchestrator shape and the front-end shape below.
(def ^:private run-options
  {:noop s/Bool
   :debug s/Bool
   :trace s/Bool
   :evaltrace s/Bool
   :concurrency s/Int
   :description (s/maybe s/Str)})

(def OrchestratorJobCreate
  ;; :scope itself stays required; only its inner keys are optional.
  (merge (optional (assoc run-options
                          :environment s/Str
                          :no_noop s/Bool
                          :enforce_environment s/Bool))
         {:scope (optional {:nodes [s/Str] :node_group s/Str :query s/Any})}))

(def JobCreateArgs
  ;; Every key is optional, but the map is closed: an unlisted key such as :scheduledTime fails the
  ;; check.
  (optional (assoc run-options
                   :environment s/Str
                   :nodes [s/Str]
                   :nodeGroup s/Str
                   :query s/Any
                   :noNoop s/Bool
                   :enforceEnvironment s/Bool)))

(def ScheduledJobCreateArgs
  (assoc JobCreateArgs
         :scheduledTime s/Str
         ;; :scheduledTime is required here; when :scheduleOptions is present, its interval needs
         ;; both :value and :units.
         (s/optional-key :scheduleOptions) {:interval {:value s/Int :units s/Str}}))

(def MaybeScheduledJobCreateArgs
  ;; A truthy :scheduledTime selects the scheduled schema; anything else is checked against
  ;; JobCreateArgs.
  (s/conditional :scheduledTime ScheduledJobCreateArgs :else JobCreateArgs))

;; Other keys pass the check: stop-job forwards only :job and :force.
(def OrchestratorJobStop
  {:job s/Str
   (s/optional-key :force) s/Bool
   s/Keyword s/Any})

(def JobEvent
  {:id s/Any
   :type s/Str
   :timestamp s/Str
   :taskResult TaskResults
   s/Keyword s/Any})

(def EventsPayload
  {:events [JobEvent]
   :nextEvent s/Any})
