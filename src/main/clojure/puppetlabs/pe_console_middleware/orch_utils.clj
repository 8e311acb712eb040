;; Sends job payloads to the orchestrator and reduces its answers for the front end.
(ns puppetlabs.pe-console-middleware.orch-utils
  (:require [cheshire.core :as json]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-console-middleware.core :as mw-core]))

(defn is-scheduled-request?
  [body]
  ;; True whenever the key is present, even when its value is nil.
  (contains? body :scheduledTime))

;; For example {:job {:name "1"}} gives {:id "1"}; a missing name gives {:id nil}.
(defn extract-job-id-from-response
  "{:id name} of the job in the orchestrator's answer to a command."
  [response-body]
  {:id (get-in response-body [:job :name])})

(defn extract-scheduled-job
  "{:id name} of the scheduled job in the orchestrator's answer."
  [response-body]
  {:id (get-in response-body [:scheduled_job :name])})

(defn- send-payload
  [send-fn body http-client full-path headers payload-fn extract-fn job-type]
  ;; Deref blocks until the orchestrator answers; payload-fn reshapes the front-end body before it
  ;; is encoded as JSON.
  (let [response @(send-fn http-client full-path {:headers headers
                                                  :body (json/encode (payload-fn body))})]
    (if (mw-core/valid-status? (:status response))
      (let [result (extract-fn (mw-core/parse-input-stream (:body response) true))]
        (log/info (i18n/trs "Orchestrator accepted {0} job {1}" job-type (:id result)))
        ;; The orchestrator's own success status, such as 202 or 201, is passed through to the
        ;; caller.
        (mw-core/to-json-response result (:status response)))
      ;; Any answer outside 2xx, or none at all, goes through request-failure-case.
      (mw-core/request-failure-case full-path response))))

(defn deploy-payload
  "POSTs (payload-fn body) to full-path and answers with (extract-fn orchestrator-body)."
  [body http-client full-path headers payload-fn extract-fn job-type]
  ;; The two public entry points differ only in the HTTP verb handed to send-payload.
  (send-payload http/post body http-client full-path headers payload-fn extract-fn job-type))

(defn deploy-update-payload
  "As deploy-payload, with a PUT of an existing job."
  [body http-client full-path headers payload-fn extract-fn job-type]
  (send-payload http/put body http-client full-path headers payload-fn extract-fn job-type))
