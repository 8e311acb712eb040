;; Bridges the console front end and the orchestrator's jobs API, plus one PuppetDB report query.
;; It reads job lists, single jobs, job nodes and events, reshapes them into the camelCase maps the
;; front end expects, and forwards job creation, schedule updates and stop commands. The list and
;; node endpoints return a function of a writer, so the orchestrator body is parsed and rewritten
;; as JSON or CSV only while the response is written. Every orchestrator call builds its headers
;; from the caller's request token, blocks on the async client with deref, and hands any non-valid
;; status to mw-core/request-failure-case. Event reads long-poll in a loop until events arrive or a
;; deadline passes.
(ns puppetlabs.pe-console-middleware.jobs.jobs
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.set :as set]
            [clojure.string :as string]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-console-middleware.core :as mw-core]
            [puppetlabs.pe-console-middleware.jobs.schema :as job-schema]
            [puppetlabs.pe-console-middleware.jobs.utils :as utils]
            [puppetlabs.pe-console-middleware.orch-utils :as orch-utils]
            [puppetlabs.pe-console-middleware.scheduled-jobs.schema :as scheduled-jobs-schema]
            [ring.util.response :as response]
            [schema.core :as s])
  (:import (java.io OutputStreamWriter)
           (java.text Collator)
           (java.time Duration Instant)
           (java.util Locale)))

;; Whitelist applied by format-job-keys after its renames, so it lists the new names (:id,
;; :affectedNodesCount). A field missing here never reaches the front end; :links is added after
;; the filter and so needs no entry.
(def valid-response-job-keys
  [:id :description :owner :options :environment :affectedNodesCount
   :state :timestamp :startTime :endTime :runTime :type])

;; The default map comes first in merge, so any :description the job already has wins, even nil;
;; only an absent key becomes "".
(defn ensure-description
  [job]
  (merge {:description ""} job))

;; Several orchestrator commands collapse onto one UI type, e.g. "deploy" and "environment_deploy"
;; both give :puppet and "environment_task" gives :task. Any other value, including nil, gives
;; :unknown.
(defn determine-job-type [arg]
  (case arg
    "task"               :task
    "plan_wait"          :plan_wait
    "project_plan"       :plan
    "environment_deploy" :puppet
    "environment_plan"   :plan
    "plan_upload"        :plan_upload
    "plan_apply"         :plan_apply
    "plan_task"          :plan_task
    "plan_script"        :plan_script
    "deploy"             :puppet
    "plan"               :plan
    "environment_task"   :task
    "plan_apply_prep"    :plan_apply_prep
    "plan_command"       :plan_command
    :unknown))

(defn format-job-keys
  "For a given job in a stream, reformat:
  - name -> id
  - owner.id -> owner
  - environment.name -> environment
  - node_count -> affectedNodesCount
  - options.enforce_environment -> options.enforceEnvironment
  - only send the keys in valid-response-job-keys to the front end"
  [job]
  ;; Owner, environment and options are read from the unmodified job so the later renames and
  ;; select-keys cannot hide them. Only the top level of :options is renamed; nested maps such as
  ;; :scope pass through as they are.
  (let [owner-id (get-in job [:owner :id])
        environment (get-in job [:environment :name])
        options (set/rename-keys (mw-core/remove-nils-from-map (:options job))
                                 {:enforce_environment :enforceEnvironment :no_noop :noNoop})]
    ;; Renaming must come before select-keys, which keeps only whitelisted names. :owner and
    ;; :environment are then overwritten with the flattened scalars taken above.
    (-> (mw-core/remove-nils-from-map job)
        ensure-description
        (set/rename-keys {:name :id :node_count :affectedNodesCount})
        (assoc :owner owner-id :environment environment :options options)
        (select-keys valid-response-job-keys)
        ;; Built from the original :name, so a job named "42" links to "/api/jobs/42/nodes".
        (assoc :links {:nodes (str "/api/jobs/" (:name job) "/nodes")})
        ;; Done last so every formatted job carries a keyword :type; a job with no :type ends up as
        ;; :unknown.
        (update :type determine-job-type))))

(defn- maybe-add-rerun-flag
  "For a given formatted job, determine first if it is a task job, and if so
   if the user has permissions to run that task.  Add a boolean to indicate
   the results"
  [job http-client orchestrator-url headers]
  ;; Relies on :type already being a keyword, so this must run after format-job-keys.
  (let [job-type (:type job)]
    (if (= :task job-type)
      ;; A task name such as "mymod::install" splits into module "mymod" and task "install". A bare
      ;; "mymod" leaves task nil, and the path falls back to "init". Each task job costs one extra
      ;; blocking request to the orchestrator.
      (let [caller (mw-core/api-async-client-caller orchestrator-url headers http-client)
            task-name (get-in job [:options :task])
            parts (string/split task-name #"::")
            module (nth parts 0 nil)
            task (nth parts 1 nil)
            path (str "/v1/tasks/" module "/" (or task "init") "/permitted")
            do-not-parse-body? true
            orchestrator-response (caller :get path do-not-parse-body?)]
        ;; Whatever :permitted value the caller returns is copied unchanged under
        ;; :taskRunPermitted.
        (assoc job :taskRunPermitted (:permitted orchestrator-response)))
      job)))

(defn- build-jobs-payload
  "Restructure the orchestrator response to conform to ember-data expectations"
  [body order-by order type task]
  ;; The returned function is handed to mw-core/process-data-streamed. The orchestrator body is
  ;; read only when the response is written, and with-open closes the reader once generation ends.
  (fn [^OutputStreamWriter writer]
    (with-open [rdr (io/reader body)]
      (let [json-seq (json/parse-stream rdr true)
            pagination-params (mw-core/assoc-if (mw-core/assoc-if (:pagination json-seq) :type type) :task task)
            jobs {:jobs (map format-job-keys (:items json-seq))}
            jobs-with-meta (utils/add-meta-data jobs {:field order-by :order order} pagination-params)]
        (json/generate-stream jobs-with-meta writer)))))

(defn get-current-job-state
  "Grab the most recent job state and surface it as a top level key"
  [job]
  ;; :status is the job's list of state transitions, and the last one is the current state. A
  ;; missing or empty list gives a nil :state.
  (let [state (-> job :status last :state)]
    (assoc job :state state)))

(defn assoc-job-start-time
  "Grab the first job state and its start time"
  [job]
  ;; The first transition's enter_time counts as the start. It stays an ISO-8601 string, which
  ;; maybe-assoc-run-time parses later.
  (let [state (-> job :status first :enter_time)]
    (assoc job :startTime state)))

;; Only new, ready and running count as unfinished. Every other value, including nil and
;; unrecognised strings, counts as done.
(defn is-done-state?
  [state]
  (case state
    "new"     false
    "ready"   false
    "running" false
    true))

(defn maybe-assoc-job-end-time
  "Grab the most recent job state and surface it as a top level key"
  [job]
  ;; Example: transitions new at t1, running at t2, finished at t3 give :endTime t3. If the last
  ;; one were running, no :endTime would be added.
  (let [last-status (-> job :status last)
        start-time (:enter_time last-status)]
    (if (and start-time (-> last-status :state is-done-state?))
      (assoc job :endTime start-time)
      job)))

(defn maybe-assoc-run-time
  "if the job has a start time and an end time, calculate the difference between them and associate the result"
  [job]
  ;; Both times are parsed with Instant/parse, so they must be ISO-8601 instants. toSeconds
  ;; truncates, so 90.7 seconds apart gives 90.
  (if (and (contains? job :startTime) (contains? job :endTime))
    (assoc job :runTime (.toSeconds (Duration/between (Instant/parse (:startTime job)) (Instant/parse (:endTime job)))))
    job))

(defn maybe-add-group-id
  "For a given job, if it was run on a node group, then return it
   in a format that ember-data expects, otherwise return the original job."
  [job]
  ;; Only :node_group moves to :nodeGroup; the other scope keys keep their names.
  (if-let [node-group-id (get-in job [:options :scope :node_group])]
    (assoc-in (update-in job [:options :scope] dissoc :node_group) [:options :scope :nodeGroup] node-group-id)
    job))

(defn maybe-stringify-pql-query
  "For a given job, if it was run on a pql-query, then return it
   in a format that ember-data expects (string), otherwise return the original job."
  [job]
  ;; A PQL query may arrive as structured JSON such as a nested vector. It is re-serialised to a
  ;; JSON string, and a query that is already a string is left alone.
  (if-let [pql-query (get-in job [:options :scope :query])]
    (if (string? pql-query)
      job
      (update-in job [:options :scope] assoc :query (json/generate-string pql-query)))
    job))

(defn get-jobs
  "Request all jobs from the orchestrator, stream the array of job 'items'
  if the response was successful"
  [http-async-client orchestrator-url original-request order-by order limit offset type task source]
  ;; Forwards the caller's token so the orchestrator applies that user's permissions.
  (let [headers (mw-core/json-headers-with-token original-request)
        full-path (str orchestrator-url "/v1/jobs")
        ; the id field is sent to the orchestrator as name
        orch-order-by (if (= order-by "id") "name" order-by)
        ; the 'puppet' type is sent to the orchestrator as 'deploy'
        orch-command (if (= type "puppet") "deploy" type)
        query-params {"order_by" orch-order-by
                      "order" order
                      "limit" limit
                      "offset" offset
                      "command" orch-command
                      "task" task
                      "source" source}
        options (mw-core/build-request-options headers query-params)
        response @(http/get http-async-client full-path options)
        status (:status response)
        body (:body response)]
    (if (mw-core/valid-status? status)
      ;; Gets the front-end order-by value, not orch-order-by, so the meta reports the field the UI
      ;; asked for.
      (mw-core/process-data-streamed (build-jobs-payload body order-by order type task) 200 mw-core/json-content-type)
      (mw-core/request-failure-case full-path response))))

(defn get-job
  "Request a single job from the orchestrator, restructure and return the payload
  if the response was successful"
  [http-async-client orchestrator-url job-id original-request]
  (let [headers (mw-core/json-headers-with-token original-request)
        full-path (str orchestrator-url "/v1/jobs/" job-id)
        response @(http/get http-async-client full-path {:headers headers})
        status (:status response)
        body (:body response)]
    (if (mw-core/valid-status? status)
      ;; Order matters. The state and time fields read the raw :status list, which format-job-keys
      ;; later drops, and they survive because they are whitelisted. Group id and query reshaping
      ;; act inside :options, which is kept. The rerun flag needs the keyword :type that formatting
      ;; produces.
      (mw-core/to-json-response {:job (-> (mw-core/parse-input-stream body true)
                                          get-current-job-state
                                          assoc-job-start-time
                                          maybe-assoc-job-end-time
                                          maybe-assoc-run-time
                                          maybe-add-group-id
                                          maybe-stringify-pql-query
                                          format-job-keys
                                          (maybe-add-rerun-flag http-async-client orchestrator-url headers))})
      (mw-core/request-failure-case full-path response))))

;; Non-numbers, including nil and strings, and negatives become 0; for example -3 gives 0 and 12.5
;; stays 12.5.
(defn sanitize-runtime
  [run-time]
  (if (or (not (number? run-time)) (neg? run-time))
    0
    run-time))

;; An empty map or nil gives a nil payload; anything else becomes pretty-printed JSON for display.
(defn- maybe-create-payload
  [payload]
  (if (not (empty? payload))
    {:payload (json/generate-string payload {:pretty true})}
    {:payload nil}))

;; "" counts as empty because extract-task-result-obj builds :output with str, which turns a
;; missing _output into "".
(defn- effectively-empty?
  [item]
  (or (= nil item) (= "" item)))

(s/defn extract-task-result-obj :- job-schema/TaskResults
  "if the result body exists, is a map, evaluate the body of the map.
   If the result body without :_error and :_output keys has contents, pretty print that under a :payload key"
  [result :- s/Any]
  ;; Results that are not maps, such as nil, a string or a vector, take the else branch and show
  ;; only the placeholder.
  (if (map? result)
    ;; Example: {:_output "ok"} leaves an empty map once :_error and :_output are removed, so the
    ;; payload is nil, the output "ok" and the error nil.
    (let [working-result (-> (dissoc result :_error :_output)
                             maybe-create-payload
                             (assoc :output (str (:_output result)))
                             (assoc :error (-> result :_error :msg)))]
      (if (and
           (effectively-empty? (:payload working-result))
           (effectively-empty? (:error working-result))
           (effectively-empty? (:output working-result)))
        ;; When payload, error and output are all blank, the localized placeholder replaces the
        ;; empty output string.
        (assoc working-result :output (i18n/tru "No output for this node."))
        working-result))
    {:output (i18n/tru "No output for this node.")
     :payload nil
     :error nil}))

(s/defn format-node-response :- job-schema/JobNode
  "Given a node entry from the orchestrator from the /jobs/:job-id/nodes endpoint,
  format it so that the payload consists of
  :id - a unique idenfier
  :name - the certname of the node
  :job - the job the node came from
  :timestamp - a ISO8601 timestamp
  :state - one of `new`, `running`, `failed`, `finished`, `errored`, `skipped`
  :runTime - number of seconds that this node has been running, or took to run
  :message - (optional) last event message
  :transaction - (optional) the transaction UUID of the run
  :report - (optional) the report hash of the run
  :totalResources - (optional) the total number of resources
  :failedResources - (optional) the number of failed resources
  :changedResources - (optional) the number of changed resources
  :correctiveResources - (optional) the number of corrective changed resources
  :skippedResources - (optional) the number of skipped resources
  :outOfSyncResources - (optional) the number of out of sync resources
  :startTimestamp - (optional) an ISO8610 timestamp when the node started running
  :taskResult - (optional) a string that represents the task output
  :transport - the type of transport used to communicate with the node"
  [job-id :- s/Str
   node :- s/Any]
  ;; The core fields pass through remove-nils-from-map before the optional keys are added through
  ;; mw-core/assoc-if.
  (-> (mw-core/remove-nils-from-map
       (-> (select-keys node [:name :timestamp :state])
           ;; The id hashes the job id with the node name, so the same node in the same job gets
           ;; the same id on every request.
           (assoc :id (mw-core/generate-hash-id job-id (:name node))
                  :job job-id)
           (assoc :runTime (sanitize-runtime (:duration node)))
           ;; extract-task-result-obj returns a map in every branch, so :taskResult is set for
           ;; every node, task job or not.
           (assoc :taskResult (extract-task-result-obj (:result node)))))
      (mw-core/assoc-if :message (get-in node [:details :message]))
      (mw-core/assoc-if :transaction (:transaction_uuid node))
      (mw-core/assoc-if :report (get-in node [:details :hash]))
      (mw-core/assoc-if :totalResources (get-in node [:details :metrics :total]))
      (mw-core/assoc-if :failedResources (get-in node [:details :metrics :failed]))
      (mw-core/assoc-if :changedResources (get-in node [:details :metrics :changed]))
      (mw-core/assoc-if :correctiveResources (get-in node [:details :metrics :corrective_change]))
      (mw-core/assoc-if :skippedResources (get-in node [:details :metrics :skipped]))
      (mw-core/assoc-if :outOfSyncResources (get-in node [:details :metrics :out_of_sync]))
      (mw-core/assoc-if :startTimestamp (:start_timestamp node))
      ;; Unlike the other optional keys, this call also passes a localized "None", since transport
      ;; is listed as always present.
      (mw-core/assoc-if :transport (:transport node) (i18n/tru "None"))))

(defn- build-job-nodes-payload
  "Return a function that when passed a writer, reads from the body and writes the response
  to the writer.  The response is converted into the expected form"
  [body job-id]
  (fn [^OutputStreamWriter writer]
    (with-open [rdr (io/reader body)]
      (let [json-seq (json/parse-stream rdr true)
            nodes {:nodes (map (partial format-node-response job-id) (:items json-seq))
                   :meta {:nextEvent (get-in json-seq [:next-events :event] "unknown")}}]
        (json/generate-stream nodes writer)))))

;; Shared by the JSON and CSV node endpoints so both query the same orchestrator URL.
(defn- build-orchestrator-job-full-path [orchestrator-url job-id]
  (str orchestrator-url "/v1/jobs/" job-id "/nodes"))

(defn get-job-nodes
  "Request the nodes payload for a single job from the orchestrator.  Restructure the payload
  and add the extra needed keys to each if the response was successful."
  [http-async-client orchestrator-url job-id original-request]
  (let [headers (mw-core/json-headers-with-token original-request)
        full-path (build-orchestrator-job-full-path orchestrator-url job-id)
        response @(http/get http-async-client full-path {:headers headers})
        status (:status response)
        body (:body response)]
    (if (mw-core/valid-status? status)
      (mw-core/process-data-streamed (build-job-nodes-payload body job-id) 200 mw-core/json-content-type)
      (mw-core/request-failure-case full-path response))))

(defn get-job-node-report
  "Given a job id and a certname, return the report hash associated with that report."
  [http-async-cert-client pdb-host job-id certname]
  ;; Uses the PuppetDB query AST: extract only :hash from reports whose job_id and certname both
  ;; match. It goes through the certificate client with no user token.
  (let [body (json/encode {:query [:extract [:hash]
                                   [:and ["=" :job_id job-id]
                                    ["=" :certname certname]]]})
        full-path (str pdb-host "/pdb/query/v4/reports")
        response @(http/post http-async-cert-client full-path {:headers {"Content-Type" mw-core/json-content-type}
                                                               :body body})
        response-status (:status response)
        response-body (:body response)]
    (if (mw-core/valid-status? response-status)
      (let [full-body (mw-core/parse-input-stream response-body)]
        ;; An empty result becomes a 404 with kind "not-found". When several reports match, only
        ;; the first is returned.
        (if (empty? full-body)
          (mw-core/to-json-response {:kind "not-found"
                                     :msg (i18n/tru "Report for job {0} on node {1} was not found" job-id certname)} 404)
          (mw-core/to-json-response (first full-body))))
      (mw-core/request-failure-case full-path response))))

;; Maps UI filter names onto orchestrator states; "failed" covers both failed and errored. Any
;; other value, including nil, matches every entry.
(defn get-filter-matcher
  [possible-filter]
  (case possible-filter
    "skipped" #(= "skipped" (:state %))
    "succeeded" #(= "finished" (:state %))
    "inprogress" #(= "running" (:state %))
    "queued" #(= "new" (:state %))
    "failed" #(or (= "failed" (:state %)) (= "errored" (:state %)))
    (constantly true)))

;; Intentional changes are out-of-sync resources minus corrective ones, e.g. 7 and 2 give 5. "-" is
;; used when either metric is missing.
(defn calculate-intentional-change
  [entry]
  (let [out-of-sync (get-in entry [:details :metrics :out_of_sync])
        corrective-change (get-in entry [:details :metrics :corrective_change])]
    (if (and (some? out-of-sync)
             (some? corrective-change))
      (- out-of-sync corrective-change)
      "-")))

;; errored and failed both show as "Failed", and anything unrecognised as "Unknown". The text is
;; translated on every call, so it follows the current user's locale.
(defn remap-node-state
  [state]
  (case state
    "errored" (i18n/tru "Failed")
    "failed" (i18n/tru "Failed")
    "finished" (i18n/tru "Succeeded")
    "running" (i18n/tru "In progress")
    "skipped" (i18n/tru "Skipped")
    "new" (i18n/tru "Queued")
    (i18n/tru "Unknown")))

(defn extract-report-timestamp
  "From a given node entry, extract a report timestamp if the node finished or failed, otherwise return a '-'.
   If the finish timestamp isn't available, attempt to use the timestamp field."
  [entry]
  (let [state (:state entry)]
    ;; errored is not included, so errored nodes get "-". The defaults apply only to absent keys,
    ;; so a finish_timestamp key present with nil returns nil.
    (if (or (= "finished" state) (= "failed" state))
      (get entry :finish_timestamp (get entry :timestamp "-"))
      "-")))

(defn remap-task-node-state-and-keys
  "Extract and format row entries from a 'node' entry"
  [entry]
  ;; Complex fields are JSON-encoded into one CSV cell. A missing or falsy value gives "-".
  (let [json-serialize-with-default (fn [entry field]
                                      (let [v (field entry)]
                                        (if v (json/generate-string v) "-")))]
    ;; Every cell goes through sanitize-csv-entry. The column order must match task-job-header.
    (map mw-core/sanitize-csv-entry
         [(:name entry)
         (remap-node-state (:state entry))
         (:transport entry "-")
         (:duration entry "-")
         (json-serialize-with-default entry :result)
         (:start_timestamp entry "-")
         (:finish_timestamp entry "-")
         (json-serialize-with-default entry :details)])))

(defn remap-node-state-and-keys
  "Remap the node state to the states displayed in the UI
  Export specific keys and remap them to the correct location in the array of output for the entry.
  The order is:
  * status
  * details -> message
  * name
  * details -> metrics -> failed
  * details -> metrics -> (out_of_sync - corrective_change)
  * details -> metrics -> corrective_change
  * details -> metrics -> skipped
  * details -> metrics -> total
  * duration
  * finish-timestamp
  * details -> hash
  "
  [entry]
  ;; Column order must match deploy-job-header.
  (map mw-core/sanitize-csv-entry
       [(remap-node-state (:state entry))
        ;; The status detail column is filled only for errored nodes; failed nodes show "-".
        (if (= (get entry :state) "errored") (get-in entry [:details :message] "-") "-")
        (:name entry)
        (get-in entry [:details :metrics :failed] "-")
        (calculate-intentional-change entry)
        (get-in entry [:details :metrics :corrective_change] "-")
        (get-in entry [:details :metrics :skipped] "-")
        (get-in entry [:details :metrics :total] "-")
        ;; Run time goes through sanitize-runtime, so a missing duration shows 0, not "-".
        (sanitize-runtime (:duration entry))
        (extract-report-timestamp entry)
        (get-in entry [:details :hash] "-")]))

;; Sort rank for CSV rows: running first, then failed and errored together, finished, skipped, and
;; queued (new) last. States not listed have no rank.
(def state-value-mapping
  {"running"  0
   "failed"   1
   "errored"  1
   "finished" 2
   "skipped"  3
   "new"      4})

;; The single header row is wrapped in an outer vector because write-csv takes a sequence of rows.
(defn deploy-job-header
  "Header row for deploy job CSV, Note this is a function so it is evaluated based on locale each time it is called"
  []
  [[(i18n/tru "Job node status")
    (i18n/tru "Job node status detail")
    (i18n/tru "Node")
    (i18n/tru "Failures")
    (i18n/tru "Intentional changes")
    (i18n/tru "Corrective changes")
    (i18n/tru "Skipped resources")
    (i18n/tru "Total resources")
    (i18n/tru "Run time")
    (i18n/tru "Report time")
    (i18n/tru "Report hash")]])

(defn task-job-header
  "Header row for task job CSV, Note this is a function so it is evaluated based on locale each time it is called"
  []
  [[(i18n/tru "Node")
    (i18n/tru "State")
    (i18n/tru "Transport")
    (i18n/tru "Duration")
    (i18n/tru "Result")
    (i18n/tru "Started")
    (i18n/tru "Finished")
    (i18n/tru "Details")]])

(defn build-jobs-nodes-csv-payload
  "Given the Orchestrator results output stream, process the results"
  [orchestrator-stream possible-filter csv-header-fn csv-row-formatting-fn]
  ;; The collator follows the user's locale, so node names sort the way that language orders text,
  ;; not by raw code points.
  (let [collator (Collator/getInstance (Locale/forLanguageTag (.toLanguageTag (i18n/user-locale))))
        sorting-fn (fn [a b] (let [state-comparison (- (get state-value-mapping (:state a))
                                                       (get state-value-mapping (:state b)))]
                               (if (zero? state-comparison)
                                 (.compare collator (:name a) (:name b))
                                 state-comparison)))]
    (fn [^OutputStreamWriter writer]
      (with-open [rdr (io/reader orchestrator-stream)]
        ;; The header is written before any row, so an empty or fully filtered result still yields
        ;; a CSV with its header.
        (mw-core/write-csv writer (csv-header-fn))
        (let [filter-match (get-filter-matcher possible-filter)
              entries (map csv-row-formatting-fn (sort sorting-fn (filter filter-match (:items (json/parse-stream rdr true)))))]
          (doseq [entry entries]
            (mw-core/write-csv writer [entry])))))))

(defn internal-get-job
  "Request a single job, verify a valid response, and return the deserialized response body"
  [http-async-client orchestrator-url original-request job-id]
  (let [headers (mw-core/json-headers-with-token original-request)
        full-path (str orchestrator-url "/v1/jobs/" job-id)
        response @(http/get http-async-client full-path {:headers headers})
        status (:status response)]
    ;; Gives the parsed job on success, otherwise the response built by request-failure-case.
    (if (mw-core/valid-status? status)
      (mw-core/parse-input-stream (:body response) true)
      (mw-core/request-failure-case full-path response))))

(defn get-job-nodes-csv
  "request the nodes payload for a single job from the orchestrator.  Map the states to the expected
  result.  If a filter specification is applied, reduce the content based on the filter state"
  [http-async-client orchestrator-url job-id request]
  (let [headers (mw-core/json-headers-with-token request)
        job (internal-get-job http-async-client orchestrator-url request job-id)
        job-type (:type job)
        filter (get-in request [:params :filter])
        full-path (build-orchestrator-job-full-path orchestrator-url job-id)
        response @(http/get http-async-client full-path {:headers headers :as :unbuffered-stream})
        status (:status response)
        body (:body response)]
    (if (mw-core/valid-status? status)
      ;; Only these four types export. plan_apply shares the deploy layout, while plan_apply_prep
      ;; shares the task layout.
      (if (contains? #{"deploy" "plan_apply" "plan_apply_prep" "task"} job-type)
        (let [payload (case job-type
                        "task" (build-jobs-nodes-csv-payload body filter task-job-header remap-task-node-state-and-keys)
                        "plan_apply" (build-jobs-nodes-csv-payload body filter deploy-job-header remap-node-state-and-keys)
                        "deploy" (build-jobs-nodes-csv-payload body filter deploy-job-header remap-node-state-and-keys)
                        "plan_apply_prep" (build-jobs-nodes-csv-payload body filter task-job-header remap-task-node-state-and-keys))

              filename (case job-type
                         "task" "task-job"
                         "plan_apply" "apply-job"
                         "deploy" "job"
                         "plan_apply_prep" "apply_prep-job")
              disposition (format "attachment; filename=%s-%s.csv" filename job-id)]
          (response/header
           (mw-core/process-data-streamed payload 200 mw-core/csv-content-type)
           "Content-Disposition" disposition))
        ;; Other job types get a 500 with kind "unsupported-job-type", and their unread nodes
        ;; stream is closed. The message uses the system locale, not the user's.
        (do (.close ^java.io.InputStream body)
            (mw-core/to-json-response {:kind "unsupported-job-type"
                                       :msg (i18n/trs "CSV exports not supported for {0} jobs" job-type)} 500)))
      (mw-core/request-failure-case full-path response))))

(s/defn create-orchestrator-deploy-payload :- job-schema/OrchestratorJobCreate
  [request :- job-schema/JobCreateArgs]
  ;; Each of nodes, nodeGroup and query is copied into the scope only when present, so more than
  ;; one can appear together.
  (let [scope (cond-> {}
                      (:nodes request) (assoc :nodes (:nodes request))
                      (:nodeGroup request) (assoc :node_group (:nodeGroup request))
                      (:query request) (assoc :query (:query request)))]
    ;; Example: {:environment "production" :nodeGroup "abc" :noNoop true} gives {:environment
    ;; "production" :scope {:node_group "abc"} :no_noop true}. select-keys drops every field not
    ;; listed, including the original :nodes and :nodeGroup.
    (-> (assoc request :scope scope)
        (set/rename-keys {:enforceEnvironment :enforce_environment :noNoop :no_noop})
        (select-keys [:environment :noop :no_noop :debug :trace :evaltrace
                      :concurrency :scope :enforce_environment :description]))))

(s/defn create-orchestrator-scheduled-deploy-payload :- scheduled-jobs-schema/orchestrator-scheduled-job-input
  [body :- job-schema/ScheduledJobCreateArgs]
  ;; Scheduling keys are removed so the deploy options come from the same builder an immediate
  ;; deploy uses. Environment and description stay at the top level, a nil description becomes "",
  ;; and the run options go under :input.
  (let [reduced-body (dissoc body :scheduledTime :scheduleOptions)
        {:keys [environment description] :as deploy-payload} (create-orchestrator-deploy-payload reduced-body)
        scheduled-deploy-payload {:environment environment
                                  :type "deploy"
                                  :description (or description "")
                                  :input (select-keys deploy-payload [:scope
                                                                      :concurrency
                                                                      :debug
                                                                      :enforce_environment
                                                                      :noop
                                                                      :no_noop
                                                                      :evaltrace
                                                                      :trace])
                                  :schedule {:start_time (:scheduledTime body)}}]
    ;; An interval is added only when schedule options exist; its value and units are copied from
    ;; scheduleOptions.interval.
    (if (:scheduleOptions body)
      (assoc-in scheduled-deploy-payload [:schedule :interval] {:value (get-in (:scheduleOptions body) [:interval :value])
                                                                :units (get-in (:scheduleOptions body) [:interval :units])})
      scheduled-deploy-payload)))

(s/defn create-orchestrator-stop-payload :- job-schema/OrchestratorJobStop
  [request :- s/Any]
  ;; Only :job and :force are forwarded; any other field in the request is dropped.
  (select-keys request [:job :force]))

(s/defn deploy-orch-job-payload :- s/Any
  [body :- job-schema/JobCreateArgs
   http-client :- s/Any
   orchestrator-url :- s/Any
   headers :- {s/Str s/Str}]
  (let [full-path (str orchestrator-url "/v1/command/deploy")]
    ;; Immediate deploys go to /v1/command/deploy. orch-utils/deploy-payload receives the payload
    ;; builder and the job-id extractor to use.
    (orch-utils/deploy-payload body http-client full-path headers create-orchestrator-deploy-payload orch-utils/extract-job-id-from-response "deploy")))

(s/defn deploy-orch-scheduled-job-payload :- s/Any
  [body :- job-schema/ScheduledJobCreateArgs
   http-client :- s/Any
   orchestrator-url :- s/Str
   headers :- {s/Str s/Str}]
  (let [full-path (str orchestrator-url "/v1/scheduled_jobs/environment_jobs")]
    ;; Scheduled deploys go to the scheduled-jobs endpoint and use the scheduled builder and
    ;; extractor in place of the immediate ones.
    (orch-utils/deploy-payload body http-client full-path headers create-orchestrator-scheduled-deploy-payload orch-utils/extract-scheduled-job "deploy")))

(defn create-job
  "Ask the orchestrator to create a new job."
  [http-async-client orchestrator-url original-request]
  ;; These headers carry the client IP as well as the token, unlike the read endpoints.
  (let [headers (mw-core/json-headers-with-token-and-ip original-request)
        body (mw-core/parse-input-stream (:body original-request) true)
        body-failures (s/check job-schema/MaybeScheduledJobCreateArgs body)]
    (cond
      (some? body-failures)
      ;; A body that fails the schema never reaches the orchestrator.
      (mw-core/create-schema-failure-error body-failures (i18n/tru "The payload provided to job creation was malformed"))
      (orch-utils/is-scheduled-request? body)
      (deploy-orch-scheduled-job-payload body http-async-client orchestrator-url headers)
      :else
      (deploy-orch-job-payload body http-async-client orchestrator-url headers))))

(s/defn deploy-orch-scheduled-job-update-payload :- s/Any
  [body :- job-schema/ScheduledJobCreateArgs
   http-client :- s/Any
   orchestrator-url :- s/Str
   headers :- {s/Str s/Str}
   job-id :- s/Str]
  (let [full-path (str orchestrator-url "/v1/scheduled_jobs/environment_jobs/" job-id)]
    ;; The job id is appended to the scheduled-jobs path, and the request goes through
    ;; orch-utils/deploy-update-payload.
    (orch-utils/deploy-update-payload body http-client full-path headers create-orchestrator-scheduled-deploy-payload orch-utils/extract-scheduled-job "deploy")))

(defn update-job
  "Ask the orchestrator to update a job."
  [http-async-client orchestrator-url job-id original-request]
  (let [headers (mw-core/json-headers-with-token-and-ip original-request)
        body (mw-core/parse-input-stream (:body original-request) true)
        body-failures (s/check job-schema/ScheduledJobCreateArgs body)]
    (cond
      (some? body-failures)
      (mw-core/create-schema-failure-error body-failures (i18n/tru "The payload provided to job update was malformed"))
      :else
      (deploy-orch-scheduled-job-update-payload body http-async-client orchestrator-url headers job-id))))

(defn stop-job
  "Ask the orchestrator to stop a running job."
  [http-async-client orchestrator-url original-request]
  (let [headers (mw-core/json-headers-with-token-and-ip original-request)
        full-path (str orchestrator-url "/v1/command/stop")
        body (mw-core/parse-input-stream (:body original-request) true)
        body-failures (s/check job-schema/OrchestratorJobStop body)]
    ;; The body is validated against the orchestrator's stop schema before it is reduced to :job
    ;; and :force and forwarded.
    (if (nil? body-failures)
      (let [orchestrator-request (create-orchestrator-stop-payload body)
            response @(http/post http-async-client full-path
                                 {:headers headers
                                  :body (json/encode orchestrator-request)})
            status (:status response)
            body (:body response)]
        (if (mw-core/valid-status? status)
          (let [return-body (mw-core/parse-input-stream body true)]
            ;; The orchestrator's parsed reply is returned as is with status 200.
            (mw-core/to-json-response return-body 200))
          (mw-core/request-failure-case full-path response)))
      (mw-core/create-schema-failure-error body-failures (i18n/tru "The payload provided to job stop was malformed")))))

;; Pause between empty polls. With the default 10-second timeout, one request runs for up to about
;; 40 polls, plus each request's own time.
(def events-polling-interval-ms 250)

(s/defn extract-keys-from-event :- job-schema/JobEvent
  [event :- s/Any]
  ;; Flattens details.detail into top-level camelCase keys, mirroring format-node-response.
  (-> (select-keys event [:id :type :timestamp :message])
      (mw-core/assoc-if :node (get-in event [:details :node]))
      (mw-core/assoc-if :report (get-in event [:details :detail :hash]))
      (mw-core/assoc-if :status (get-in event [:details :detail :status]))
      (mw-core/assoc-if :totalResources (get-in event [:details :detail :metrics :total]))
      (mw-core/assoc-if :failedResources (get-in event [:details :detail :metrics :failed]))
      (mw-core/assoc-if :changedResources (get-in event [:details :detail :metrics :changed]))
      (mw-core/assoc-if :skippedResources (get-in event [:details :detail :metrics :skipped]))
      (mw-core/assoc-if :outOfSyncResources (get-in event [:details :detail :metrics :out_of_sync]))
      (mw-core/assoc-if :correctiveResources (get-in event [:details :detail :metrics :corrective_change]))
      (mw-core/assoc-if :transport (get-in event [:details :detail :transport]))
      ;; extract-task-result-obj always returns a map, so every event carries :taskResult; events
      ;; with no detail get the placeholder output.
      (mw-core/assoc-if :taskResult (extract-task-result-obj (get-in event [:details :detail])))))

(s/defn extract-events-from-payload :- (s/maybe job-schema/EventsPayload)
  [payload :- s/Any]
  ;; seq turns an empty items list into nil, and the resulting nil is what tells
  ;; request-event-state to keep polling.
  (let [events (seq (:items payload))]
    (when events
      {:events    (map extract-keys-from-event events)
       :nextEvent (get-in payload [:next-events :event])})))

(s/defn request-event-state :- s/Any
  "Request the most recent events for a given job from the orchestrator.  If the payload
  is not different from the last request, sleep for a given period of time and try again.
  Terminate the loop if too much time has expired, or new events are received."
  [http-async-client :- s/Any
   orchestrator-url :- s/Str
   timeout-time :- Instant
   headers :- s/Any
   job-id :- s/Any
   event-id :- s/Any]
  ;; event-id is the start cursor, and only events from that id onward are requested.
  (let [full-path (str orchestrator-url "/v1/jobs/" job-id "/events?start=" event-id)
        get-fn (partial http/get http-async-client full-path)]
    (loop []
      (log/debug (i18n/trs "Requesting recent events for job id {0} with event start id of {1}." job-id event-id))
      (let [result @(get-fn {:headers headers})
            status (:status result)
            body (:body result)]
        ;; Any status outside 2xx ends the poll with the failure response.
        (if-not (<= 200 status 299)
          (mw-core/request-failure-case full-path result)
          ;; Events found end the loop at once and return them along with the next cursor.
          (if-let [events (extract-events-from-payload (mw-core/parse-input-stream body true))]
            (mw-core/to-json-response events 200)
            (do
              ; sleep, then poll again unless the timeout time has passed
              (log/debug (i18n/trs "Sleeping for {0} ms" events-polling-interval-ms))
              (Thread/sleep events-polling-interval-ms)
              ;; The deadline is checked only after a request and a sleep, so at least one request
              ;; is always made. On timeout the reply has no events and returns the same cursor, so
              ;; the client resumes from the same point.
              (if (.isAfter timeout-time (mw-core/current-time))
                (recur)
                (mw-core/to-json-response {:events [] :nextEvent event-id} 200)))))))))

(defn get-job-events
  "Request the most recent events from the orchestrator, using long-polling."
  [http-async-client orchestrator-url original-request job-id event-id]
  (let [headers (mw-core/json-headers-with-token original-request)
        timeout-seconds (mw-core/safe-parse-int
                         (get-in original-request [:params :timeout] "10"))
        start-time (mw-core/current-time)
        timeout-time (.plusSeconds start-time timeout-seconds)]
    (request-event-state http-async-client orchestrator-url
                         timeout-time headers job-id event-id)))
