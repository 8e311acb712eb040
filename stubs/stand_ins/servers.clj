;; Stand-ins for the servers the console middleware and the licence look-up call: an orchestrator,
;; PuppetDB and a licence server, each on a port from the arguments:
;;   clojure.main -m stand-ins.servers ORCHESTRATOR-PORT PUPPETDB-PORT LICENCE-PORT
;; The orchestrator keeps jobs in memory and commands no machine: a job's nodes stay running until
;; PuppetDB receives their report (POST /pdb/cmd/v1) or the job is stopped. PuppetDB answers report
;; queries from the reports posted to it. The licence server refuses every request.
(ns stand-ins.servers
  (:require [cheshire.core :as json]
            [compojure.core :refer [GET POST PUT routes]]
            [ring.adapter.jetty :refer [run-jetty]]
            [ring.middleware.params :refer [wrap-params]])
  (:import (java.security MessageDigest)
           (java.time Duration Instant)
           (java.util UUID)))

(def initial-state {:next-id 1 :jobs {} :nodes {} :events {} :scheduled {} :reports []})

(def state (atom initial-state))

(defn- json-response
  ([body] (json-response body 200))
  ([body status] {:status status
                  :headers {"Content-Type" "application/json"}
                  :body (json/generate-string body)}))

(defn- body-of [request] (json/parse-string (slurp (:body request)) true))

(defn- now [] (str (Instant/now)))

(defn- unknown [what id]
  (json-response {:kind "puppetlabs.orchestrator/unknown-job" :msg (str "No " what " " id)} 404))

(defn- next-id! []
  (str (:next-id (first (swap-vals! state update :next-id inc)))))

(defn- add-event [s job-id type node detail]
  (update-in s [:events job-id] (fnil conj [])
             {:id (str (inc (count (mapcat val (:events s)))))
              :type type
              :timestamp (now)
              :message (str type (when node (str " " node)))
              :details (cond-> {:node node} detail (assoc :detail detail))}))

(defn- set-job-state [s job-id job-state]
  (-> s
      (assoc-in [:jobs job-id :state] job-state)
      (update-in [:jobs job-id :status] conj {:state job-state :enter_time (now)})
      (add-event job-id (str "job_" job-state) nil nil)))

(defn- create-job [request command]
  (let [payload (body-of request)
        nodes (get-in payload [:scope :nodes] [])
        id (next-id!)
        token (get-in request [:headers "x-authentication"])
        job {:id (str "http://" (get-in request [:headers "host"]) "/v1/jobs/" id)
             :name id
             :type command
             :owner {:id (if token (str (UUID/nameUUIDFromBytes (.getBytes ^String token))) "anonymous")}
             :environment {:name (:environment payload)}
             :options (dissoc payload :environment :description)
             :description (:description payload)
             :source (if (get-in request [:headers "x-forwarded-for"]) "console" "api")
             :timestamp (now)
             :node_count (count nodes)
             :status [{:state "new" :enter_time (now)}]}]
    (if (empty? (:scope payload))
      (json-response {:kind "puppetlabs.orchestrator/empty-target" :msg "A scope is required."} 400)
      (do
        (swap! state (fn [s]
                       (reduce #(add-event %1 id "node_running" %2 nil)
                               (-> s
                                   (assoc-in [:jobs id] job)
                                   ;; Only a scope that lists :nodes gives the job any nodes. The
                                   ;; orchestrator also resolves query and node_group scopes. Here
                                   ;; those scopes make a running job of zero nodes that no report
                                   ;; ever finishes.
                                   (assoc-in [:nodes id] (vec (for [n nodes]
                                                                {:name n :state "running" :transport "pxp"
                                                                 :timestamp (now) :start_timestamp (now)})))
                                   (set-job-state id "running"))
                               nodes)))
        (json-response {:job {:id (:id job) :name id}} 202)))))

(defn- finish-node
  "Marks the node of a report finished or failed, and the job done once no node runs."
  [s {:keys [job_id certname status metrics hash]}]
  (if-let [i (first (keep-indexed #(when (and (= certname (:name %2)) (= "running" (:state %2))) %1)
                                  (get-in s [:nodes job_id])))]
    (let [node-state (if (= "failed" status) "failed" "finished")
          started (Instant/parse (get-in s [:nodes job_id i :start_timestamp]))
          detail {:hash hash :status status :metrics metrics}
          s (-> s
                (update-in [:nodes job_id i] merge
                           {:state node-state :timestamp (now) :finish_timestamp (now)
                            :duration (/ (.toMillis (Duration/between started (Instant/now))) 1000.0)
                            :details (assoc detail :message (str "Run " status))})
                (add-event job_id (str "node_" node-state) certname detail))
          nodes (get-in s [:nodes job_id])]
      (if (some #(= "running" (:state %)) nodes)
        s
        (set-job-state s job_id (if (some #(= "failed" (:state %)) nodes) "failed" "finished"))))
    s))

(defn- sort-value [order-by job]
  (case order-by
    "name" (Long/parseLong (:name job))
    "owner" (get-in job [:owner :id])
    "environment" (get-in job [:environment :name])
    (str (get job (keyword (or order-by "timestamp"))))))

(defn- list-jobs [{{:strs [order_by order limit offset command task source]} :params}]
  (let [matches (cond->> (vals (:jobs @state))
                  command (filter #(= command (:type %)))
                  task (filter #(= task (get-in % [:options :task])))
                  source (filter #(= source (:source %))))
        sorted (cond-> (sort-by (partial sort-value order_by) matches)
                 (= "desc" order) reverse)
        offset (Long/parseLong (or offset "0"))
        limit (some-> limit Long/parseLong)]
    (json-response {:items (cond->> (drop offset sorted) limit (take limit))
                    :pagination {:order_by (or order_by "timestamp") :order (or order "asc")
                                 :limit limit :offset offset :total (count matches)}})))

(defn- stop-job [request]
  (let [{:keys [job]} (body-of request)]
    (if (get-in @state [:jobs job])
      (let [s (swap! state (fn [s]
                             (-> (reduce (fn [s i]
                                           (if (= "running" (get-in s [:nodes job i :state]))
                                             (-> (assoc-in s [:nodes job i :state] "skipped")
                                                 (add-event job "node_skipped" (get-in s [:nodes job i :name]) nil))
                                             s))
                                         s (range (count (get-in s [:nodes job]))))
                                 (set-job-state job "stopped"))))]
        (json-response {:job {:id (get-in s [:jobs job :id]) :name job}
                        :nodes (frequencies (map :state (get-in s [:nodes job])))}))
      (unknown "job" job))))

(defn- save-scheduled-job [request id status]
  (let [job (assoc (body-of request) :name id)]
    ;; Scheduled jobs are only stored and never run at their time, unlike in the orchestrator.
    (swap! state assoc-in [:scheduled id] job)
    (json-response {:scheduled_job {:id (str "/v1/scheduled_jobs/" id) :name id}} status)))

(def orchestrator
  (routes
   (POST "/v1/command/deploy" request (create-job request "deploy"))
   (POST "/v1/command/task" request (create-job request "task"))
   (POST "/v1/command/stop" request (stop-job request))
   (GET "/v1/jobs" request (list-jobs request))
   (GET "/v1/jobs/:id" [id] (if-let [job (get-in @state [:jobs id])] (json-response job) (unknown "job" id)))
   (GET "/v1/jobs/:id/nodes" [id]
     (if (get-in @state [:jobs id])
       (json-response {:items (get-in @state [:nodes id])
                       :next-events {:event (str (inc (count (mapcat val (:events @state)))))}})
       (unknown "job" id)))
   (GET "/v1/jobs/:id/events" [id start]
     (let [start (if (empty? start) 0 (Long/parseLong start))
           items (filter #(>= (Long/parseLong (:id %)) start) (get-in @state [:events id]))]
       (json-response {:items items
                       :next-events {:event (str (if (seq items) (inc (Long/parseLong (:id (last items)))) start))}})))
   (GET "/v1/tasks/:module/:task/permitted" [module task]
     (let [names (if (= "init" task) #{module (str module "::init")} #{(str module "::" task)})]
       ;; Permission here depends only on whether a stored job named the task, and the caller's
       ;; token is not consulted. The orchestrator decides from the caller's permissions.
       (json-response {:permitted (boolean (some #(names (get-in % [:options :task])) (vals (:jobs @state))))})))
   (POST "/v1/scheduled_jobs/environment_jobs" request (save-scheduled-job request (next-id!) 201))
   (PUT "/v1/scheduled_jobs/environment_jobs/:id" [id :as request]
     (if (get-in @state [:scheduled id]) (save-scheduled-job request id 200) (unknown "scheduled job" id)))
   (POST "/v1/scheduled_jobs/environment_jobs/:id" [id :as request]
     (if (get-in @state [:scheduled id]) (save-scheduled-job request id 200) (unknown "scheduled job" id)))))

(defn- sha1 [^String s]
  (apply str (map #(format "%02x" %) (.digest (MessageDigest/getInstance "SHA-1") (.getBytes s "UTF-8")))))

(defn- query-match?
  "Evaluates the query operators the reports query uses: and, =."
  [report [op & args]]
  ;; Only the "and" and "=" operators are handled, and any other operator makes case throw an
  ;; IllegalArgumentException. PuppetDB's query language also has or, not, comparisons and regex
  ;; matches.
  (case op
    "and" (every? #(query-match? report %) args)
    "=" (= (get report (keyword (first args))) (second args))))

(def puppetdb
  (routes
   ;; Stores a report {:certname :job_id :status :metrics}; its hash is that of its content.
   (POST "/pdb/cmd/v1" request
     (let [report (body-of request)
           report (assoc report :hash (sha1 (json/generate-string report)))]
       ;; PuppetDB queues commands and answers with the command's uuid before processing them. Here
       ;; the report is stored and its node finished at once, and the reply carries the hash.
       (swap! state #(-> (update % :reports conj report) (finish-node report)))
       (json-response {:hash (:hash report)})))
   (POST "/pdb/query/v4/reports" request
     ;; The query's first element, PuppetDB's extract, is skipped without a check. A bare condition
     ;; with no field list, which PuppetDB accepts, is misread here.
     (let [[_ fields condition] (:query (body-of request))]
       (json-response (for [r (:reports @state) :when (query-match? r condition)]
                        (select-keys r (map keyword fields))))))))

(def licence-server
  (GET "/v1/current" [] (json-response {:kind "license-refused" :msg "No licence is served here."} 403)))

(defn -main
  [orchestrator-port puppetdb-port licence-port]
  (doseq [[handler port] [[orchestrator orchestrator-port] [puppetdb puppetdb-port] [licence-server licence-port]]]
    (run-jetty (wrap-params handler) {:port (Long/parseLong port) :join? false})))
