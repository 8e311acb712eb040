(ns puppetlabs.rbac.license-retrieval-test
  (:require [clojure.test :refer [deftest is]]
            [puppetlabs.http.client.common :refer [HTTPClient]]
            [puppetlabs.rbac.license-retrieval :as l]
            [puppetlabs.test-helpers :as th]
            [stand-ins.servers :as servers])
  (:import (java.io ByteArrayInputStream)
           (java.time Instant)))

;; The calls atom starts at -1, so the first request reads index 0. Indexes past the end of
;; statuses give 200. Each request gets a new body stream.
(defn- client-answering
  "A client whose successive requests get these statuses; calls counts them."
  [calls statuses body]
  (reify HTTPClient
    (request [_ _ _ _]
      (let [status (nth statuses (swap! calls inc) 200)]
        (delay {:status status :body (ByteArrayInputStream. (.getBytes ^String body "UTF-8"))})))
    (close [_])))

(deftest read-license-retries-test
  ;; A sleep of 0 ms lets the retries run without waiting.
  (with-redefs [l/sleep-between-retries-ms 0]
    (let [calls (atom -1)
          body "{\"entitlements\":[\"INFRA_ASSISTANT\"],\"start_date\":\"2025-01-01\",\"end_date\":\"2026-01-01T00:00:00Z\"}"]
      ;; The date-only start_date "2025-01-01" is read as midnight UTC.
      (is (= {:entitlements ["INFRA_ASSISTANT"]
              :start_date (Instant/parse "2025-01-01T00:00:00Z")
              :end_date (Instant/parse "2026-01-01T00:00:00Z")}
             (l/read-license-from-service (client-answering calls [503 nil 200] body) "http://license" {})))
      ;; [503 nil 200] means three requests, so the index ends at 2.
      (is (= 2 @calls)))
    (with-redefs [l/retry-count 2]
      (let [calls (atom -1)]
        ;; With retry-count 2, three 503 answers (indexes 0 to 2) give nil, and the 200 at index 3
        ;; is never requested.
        (is (nil? (l/read-license-from-service (client-answering calls [503 503 503 200] "{}") "http://license" {})))
        (is (= 2 @calls))))))

(deftest entitlements-refused-test
  (let [[server url] (th/start-server servers/licence-server)]
    (try
      (is (= [false false false]
             ((juxt l/is-premium-patching-enabled? l/is-infra-assistant-enabled? l/is-advanced-orchestration-enabled?)
              {:license-server url})))
      (finally (.stop server)))))
