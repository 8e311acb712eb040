;; Runs the console jobs routes end to end: console-main/app is built with a real async HTTP client
;; and pointed at orchestrator and PuppetDB servers started from servers/orchestrator and
;; servers/puppetdb. The :once fixture binds the client, app and URLs for all tests, and the :each
;; fixture resets the shared servers/state atom so job ids restart at "1". Requests go through the
;; app with call, while post-upstream posts straight to the servers to add task jobs and PuppetDB
;; reports that the app then reads back.
(ns puppetlabs.pe-console-middleware.jobs.jobs-test
  (:require [cheshire.core :as json]
            [clojure.string :as str]
            [clojure.test :refer [deftest is use-fixtures]]
            [puppetlabs.http.client.async :as http-async]
            [puppetlabs.http.client.common :as http]
            [puppetlabs.pe-console-middleware.core :as mw-core]
            [puppetlabs.pe-console-middleware.main :as console-main]
            [puppetlabs.test-helpers :as th]
            [stand-ins.servers :as servers])
  (:import (org.eclipse.jetty.server Server)))

;; Bound by the :once fixture; nil outside it.
(def ^:dynamic *client* nil)
(def ^:dynamic *app* nil)
(def ^:dynamic *orch* nil)
(def ^:dynamic *pdb* nil)

(use-fixtures :once
  (fn [f]
    (let [[orch-server orch-url] (th/start-server servers/orchestrator)
          [pdb-server pdb-url] (th/start-server servers/puppetdb)]
      ;; finally stops both servers even when a test throws.
      (try
        (binding [*client* (http-async/create-client {})
                  *orch* orch-url
                  *pdb* pdb-url]
          ;; A nested binding, because binding sets its vars in parallel and *app* is built with
          ;; the new *client*.
          (binding [*app* (console-main/app {:orchestrator-url orch-url :puppetdb-url pdb-url} *client*)]
            (f)))
        (finally (.stop ^Server orch-server) (.stop ^Server pdb-server))))))

(use-fixtures :each
  (fn [f]
    ;; Tests rely on ids starting at "1" again, which this reset provides.
    (reset! servers/state servers/initial-state)
    (f)))

(defn- call [method uri & options]
  ;; Every call carries a token in the x-authentication header, the source request-token reads
  ;; first.
  (let [response (*app* (apply th/request method uri (concat options [:headers {"x-authentication" "tok"}])))]
    (assoc response :body (th/body-str response))))

(defn- json-of [response] (json/parse-string (:body response) true))

(defn- post-upstream [url body]
  ;; Bypasses the app and posts JSON straight to a server URL, returning the parsed reply.
  (json/parse-string (slurp (:body @(http/post *client* url
                                               {:headers {"Content-Type" "application/json"}
                                                :body (json/generate-string body)})))
                     true))

(defn- deploy! [body] (:id (json-of (call :post "/api/jobs" :body body))))

(defn- report! [job-id certname status]
  ;; These metrics feed later checks: the CSV test expects node c to show 0 failures and 5 total
  ;; resources.
  (:hash (post-upstream (str *pdb* "/pdb/cmd/v1")
                        {:certname certname :job_id job-id :status status
                         :metrics {:total 5 :failed 0 :out_of_sync 3 :corrective_change 1}})))

(deftest create-job-test
  ;; camelCase input is reshaped for the orchestrator, e.g. :noNoop becomes :no_noop under
  ;; :options.
  (let [response (call :post "/api/jobs" :body {:environment "production" :nodes ["a"] :noNoop true})]
    (is (= [202 {:id "1"}] [(:status response) (json-of response)]))
    (is (= {:environment {:name "production"} :options {:scope {:nodes ["a"]} :no_noop true} :source "console"}
           (select-keys (get-in @servers/state [:jobs "1"]) [:environment :options :source]))))
  ;; A schema failure returns 400 and creates no second job.
  (let [response (call :post "/api/jobs" :body {:nodes "a"})]
    (is (= [400 "schema-violation"] [(:status response) (:kind (json-of response))]))
    (is (= 1 (count (:jobs @servers/state)))))
  ;; A target-less job keeps the orchestrator's 400 status and kind.
  (is (= [400 "puppetlabs.orchestrator/empty-target"]
         ((juxt :status (comp :kind json-of)) (call :post "/api/jobs" :body {:environment "production"})))))

(deftest scheduled-job-test
  (let [response (call :post "/api/jobs" :body {:environment "production" :nodeGroup "g1"
                                                 :scheduledTime "2027-01-01T00:00:00Z"
                                                 :scheduleOptions {:interval {:value 1 :units "hours"}}})
        id (:id (json-of response))]
    ;; Scheduled creates answer 201, unlike the 202 of immediate jobs.
    (is (= 201 (:status response)))
    (is (= {:environment "production" :type "deploy" :description "" :name id
            :input {:scope {:node_group "g1"}}
            :schedule {:start_time "2027-01-01T00:00:00Z" :interval {:value 1 :units "hours"}}}
           (get-in @servers/state [:scheduled id])))
    (is (= [200 {:id id}]
           ((juxt :status json-of) (call :put (str "/api/jobs/" id)
                                         :body {:nodes ["b"] :scheduledTime "2027-02-01T00:00:00Z"}))))
    (is (= [{:nodes ["b"]} "2027-02-01T00:00:00Z"]
           ((juxt (comp :scope :input) (comp :start_time :schedule)) (get-in @servers/state [:scheduled id]))))
    ;; An update without :scheduledTime fails the schema with 400; an unknown id gives the
    ;; orchestrator's 404.
    (is (= 400 (:status (call :put (str "/api/jobs/" id) :body {:nodes ["b"]}))))
    (is (= 404 (:status (call :put "/api/jobs/99" :body {:scheduledTime "2027-02-01T00:00:00Z"}))))))

(deftest list-jobs-test
  (deploy! {:environment "production" :nodes ["a"]})
  (deploy! {:environment "dev" :nodes ["b"]})
  (post-upstream (str *orch* "/v1/command/task") {:task "mymod" :scope {:nodes ["c"]}})
  ;; meta keeps the requested sort field id while its order_by reads name; type=puppet leaves out
  ;; the task job, so total is 2 and limit 1 with desc returns job 2 alone.
  (let [{:keys [jobs meta]} (json-of (call :get "/api/jobs" :query "order_by=id&order=desc&limit=1&type=puppet"))]
    (is (= [{:id "2" :environment "dev" :type "puppet" :owner (get-in @servers/state [:jobs "2" :owner :id])
             :links {:nodes "/api/jobs/2/nodes"}}]
           (map #(select-keys % [:id :environment :type :owner :links]) jobs)))
    (is (= {:sort {:field "id" :order "desc"} :order_by "name" :order "desc" :limit 1 :offset 0 :total 2 :type "puppet"}
           meta)))
  (is (= ["3"] (map :id (:jobs (json-of (call :get "/api/jobs" :query "task=mymod")))))))

(deftest get-job-test
  (deploy! {:environment "production" :nodeGroup "g1" :query ["from" "nodes"] :nodes ["a"]})
  (let [job (:job (json-of (call :get "/api/jobs/1")))]
    ;; The query vector comes back as JSON text, and a running job has no :endTime.
    (is (= {:state "running" :type "puppet" :id "1"
            :options {:scope {:nodeGroup "g1" :query "[\"from\",\"nodes\"]" :nodes ["a"]}}}
           (select-keys job [:state :type :id :options])))
    (is (:startTime job))
    (is (not (contains? job :endTime))))
  ;; A report from the only node finishes the job.
  (report! "1" "a" "changed")
  (let [job (:job (json-of (call :get "/api/jobs/1")))]
    (is (= ["finished" 0] ((juxt :state :runTime) job)))
    (is (:endTime job)))
  (post-upstream (str *orch* "/v1/command/task") {:task "mymod::install" :scope {:nodes ["c"]}})
  ;; taskRunPermitted is true for the task job started as mymod::install.
  (is (true? (:taskRunPermitted (:job (json-of (call :get "/api/jobs/2"))))))
  (is (= 404 (:status (call :get "/api/jobs/9")))))

(deftest job-nodes-and-report-test
  (deploy! {:environment "production" :nodes ["a" "b"]})
  (let [hash (report! "1" "a" "changed")
        {[a b] :nodes meta :meta} (json-of (call :get "/api/jobs/1/nodes"))]
    ;; The node id equals generate-hash-id of the job and node name; the node without a report
    ;; stays running.
    (is (= {:name "a" :state "finished" :report hash :id (mw-core/generate-hash-id "1" "a") :job "1"
            :transport "pxp" :totalResources 5 :taskResult {:output "No output for this node." :payload nil :error nil}}
           (select-keys a [:name :state :report :id :job :transport :totalResources :taskResult])))
    (is (= {:name "b" :state "running"} (select-keys b [:name :state :report])))
    (is (string? (:nextEvent meta)))
    (is (= [200 {:hash hash}] ((juxt :status json-of) (call :get "/api/jobs/1/nodes/a/report"))))
    ;; No report for node b gives a 404 with kind not-found.
    (is (= [404 "not-found"] ((juxt :status (comp :kind json-of)) (call :get "/api/jobs/1/nodes/b/report"))))))

(deftest job-nodes-csv-test
  (deploy! {:environment "production" :nodes ["c" "b" "a"]})
  (report! "1" "b" "failed")
  (report! "1" "c" "changed")
  (let [response (call :get "/api/jobs/1/nodes.csv")
        rows (str/split-lines (:body response))]
    (is (= "attachment; filename=job-1.csv" (get-in response [:headers "Content-Disposition"])))
    (is (str/starts-with? (first rows) "Job node status,Job node status detail,Node,Failures,Intentional changes"))
    ;; Rows are ordered In progress, Failed, Succeeded, not in deploy order.
    (is (= ["In progress" "Failed" "Succeeded"] (map #(first (str/split % #",")) (rest rows))))
    (is (str/starts-with? (last rows) "Succeeded,-,c,0,2,1,-,5,")))
  (is (= 2 (count (str/split-lines (:body (call :get "/api/jobs/1/nodes.csv" :query "filter=failed"))))))
  (post-upstream (str *orch* "/v1/command/task") {:task "mymod" :scope {:nodes ["d"]}})
  (let [response (call :get "/api/jobs/2/nodes.csv")]
    (is (= "attachment; filename=task-job-2.csv" (get-in response [:headers "Content-Disposition"])))
    ;; Task jobs get other columns and a task-job- file name.
    (is (str/starts-with? (:body response) "Node,State,Transport,Duration,Result,Started,Finished,Details\nd,In progress,pxp,")))
  (swap! servers/state assoc-in [:jobs "2" :type] "plan")
  ;; Changing the stored type to plan makes the CSV route answer 500.
  (is (= [500 "unsupported-job-type"] ((juxt :status (comp :kind json-of)) (call :get "/api/jobs/2/nodes.csv")))))

(deftest stop-job-test
  (deploy! {:environment "production" :nodes ["a" "b"]})
  (report! "1" "a" "changed")
  ;; The stop counts the reported node as finished and the other as skipped; the extra key passes
  ;; OrchestratorJobStop.
  (is (= [200 {:job {:id (get-in @servers/state [:jobs "1" :id]) :name "1"} :nodes {:finished 1 :skipped 1}}]
         ((juxt :status json-of) (call :post "/api/jobs/stop" :body {:job "1" :force true :extra 1}))))
  (is (= "stopped" (get-in @servers/state [:jobs "1" :state])))
  (is (= 400 (:status (call :post "/api/jobs/stop" :body {:job 1}))))
  (is (= [404 "puppetlabs.orchestrator/unknown-job"]
         ((juxt :status (comp :kind json-of)) (call :post "/api/jobs/stop" :body {:job "7"})))))

(deftest job-events-test
  (deploy! {:environment "production" :nodes ["a"]})
  (let [{:keys [events nextEvent]} (json-of (call :get "/api/jobs/1/events" :query "start=0"))]
    ;; start=0 returns the job and node running events, with nextEvent 3 for the next poll.
    (is (= [["job_running" nil] ["node_running" "a"]] (map (juxt :type :node) events)))
    (is (= "3" nextEvent))
    (let [started (System/nanoTime)]
      ;; With no new events, start=3&timeout=1 waits at least one second and returns an empty list
      ;; with the same nextEvent.
      (is (= {:events [] :nextEvent "3"} (json-of (call :get "/api/jobs/1/events" :query "start=3&timeout=1"))))
      ;; quot by 1000000 turns the nanosecond difference into milliseconds.
      (is (<= 1000 (quot (- (System/nanoTime) started) 1000000))))
    (let [hash (report! "1" "a" "changed")]
      ;; After the report the node finishes with its report hash and 5 total resources, then the
      ;; job finishes.
      (is (= [["node_finished" "a" hash 5] ["job_finished" nil nil nil]]
             (map (juxt :type :node :report :totalResources)
                  (:events (json-of (call :get "/api/jobs/1/events" :query "start=3&timeout=1")))))))))
