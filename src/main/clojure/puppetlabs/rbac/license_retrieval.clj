;; Fetches the current license from a license service and reports whether it grants a named
;; entitlement. Each entitlement check builds its own async HTTP client from the RBAC config's SSL
;; settings and requests the license, retrying while the status is 503 or missing. Start and end
;; dates are then normalized to Instants, and the entitlement string is looked up in the license's
;; entitlements.
(ns puppetlabs.rbac.license-retrieval
  (:require [clojure.tools.logging :as log]
            [puppetlabs.http.client.async :as http-async]
            [puppetlabs.http.client.common :as http]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.rbac.schema :as schemas]
            [puppetlabs.rbac.utils :as utils]
            [schema.core :as s])
  (:import (java.time Instant LocalDate ZoneOffset)
           (java.time.format DateTimeFormatter DateTimeParseException)
           (puppetlabs.http.client.common HTTPClient)))

;; Applied to each client so an unreachable license server fails fast on every attempt.
(def connect-timeout-milliseconds 300)
(def sleep-between-retries-ms 200)
(def retry-count 10)

(defn retry-status?
  "given an http status code, is it 503 or nil"
  [status]
  ;; A nil status means the response carried no status, and that case is retried like a 503.
  (or (nil? status) (= 503 status)))

(s/defn parse-date :- Instant
  [date-string :- s/Any]
  (try
    (Instant/parse date-string)
    (catch DateTimeParseException e
      ;; Parsing as an instant failed, trying to parse as a date
      (log/debug e (i18n/trs "failed to parse date {0} as instant, trying date"
                             date-string))
      ;; A date-only string becomes midnight UTC of that day; if that parse also fails, the
      ;; exception propagates to the caller.
      (.toInstant
       (.atTime
        (LocalDate/parse date-string DateTimeFormatter/ISO_LOCAL_DATE)
        (int 0)
        (int 0))
       ZoneOffset/UTC))))

(s/defn read-license-from-service :- (s/maybe schemas/LicenseSchema)
  [http-async-client license-service-url headers]
  (let [; Retry the license request while the status is 503 or missing.
        response (loop [tries retry-count]
                      (let [response @(http/get http-async-client
                                                (str license-service-url
                                                     "/v1/current")
                                                headers)
                            status (:status response)]
                        (if (and (retry-status? status) (> tries 0))
                          (do (log/info (i18n/trs "Failed to retrieve license with status {0}, retrying {1} ..."
                                                  status
                                                  tries))
                              (Thread/sleep sleep-between-retries-ms)
                              (recur (dec tries)))
                          response)))
        status (:status response)]
    (if (utils/valid-status? status)
      (let [payload (utils/safe-parse-input-stream (:body response) true)
            payload (if (:start_date payload)
                      (update payload :start_date parse-date)
                      payload)
            payload (if (:end_date payload)
                      (update payload :end_date parse-date)
                      payload)]
        payload)
      ;; log/info returns nil, so a bad status yields no license.
      (log/info (i18n/trs "Failed to read license with status {0}" status)))))

(defn- has-entitlement?
  [rbac-config entitlement]
  (let [client-config (assoc (select-keys rbac-config [:ssl-cert :ssl-key :ssl-ca-cert])
                             :connect-timeout-milliseconds
                             connect-timeout-milliseconds)]
    ;; with-open closes the client after each check, so every check makes its own requests and
    ;; retries.
    (with-open [^HTTPClient http-client (http-async/create-client client-config)]
      (let [license (read-license-from-service http-client (:license-server rbac-config) {})]
        ;; Returns the matching string or a falsy value rather than a strict boolean; a nil license
        ;; gives false.
        (and (contains? license :entitlements)
             (some #{entitlement} (:entitlements license)))))))

(defn is-premium-patching-enabled?
  [rbac-config]
  (has-entitlement? rbac-config "PREMIUM_PATCHING"))

(defn is-infra-assistant-enabled?
  [rbac-config]
  (has-entitlement? rbac-config "INFRA_ASSISTANT"))

(defn is-advanced-orchestration-enabled?
  [rbac-config]
  (has-entitlement? rbac-config "ADVANCED_ORCHESTRATION"))
