(ns puppetlabs.pe-console-middleware.scheduled-jobs.schema
  (:require [schema.core :as s]))

;; A scheduled environment job as the orchestrator's scheduled-jobs endpoint takes it.
(def orchestrator-scheduled-job-input
  {:environment (s/maybe s/Str)
   :type s/Str
   :description s/Str
   :input {s/Keyword s/Any}
   :schedule {:start_time s/Str
              (s/optional-key :interval) {:value s/Int :units s/Str}}})
