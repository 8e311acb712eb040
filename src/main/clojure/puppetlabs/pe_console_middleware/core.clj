;; Helpers shared by the console middleware handlers: request headers and options for upstream
;; services, JSON and CSV responses, streamed bodies and parsing.
(ns puppetlabs.pe-console-middleware.core
  (:require [cheshire.core :as json]
            [clojure.data.csv :as csv]
            [clojure.java.io :as io]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http]
            [puppetlabs.i18n.core :as i18n]
            [ring.util.io :refer [piped-input-stream]])
  (:import (java.io OutputStreamWriter)
           (java.security MessageDigest)
           (java.time Instant)))

;; Content type that to-json-response puts on every JSON reply.
(def json-content-type "application/json; charset=utf-8")

(def csv-content-type "text/csv; charset=utf-8")

;; Cookie in which the sign-in pages hand out the caller's RBAC token.
(def token-cookie-key "__HOST-pl_ssti")

(defn current-time [] (Instant/now))

;; Drops only entries whose value is nil; false and empty values stay, so {:a nil :b false} becomes
;; {:b false}.
(defn remove-nils-from-map
  [m]
  (into {} (remove (comp nil? val) m)))

;; With a default the key is always set: (assoc-if {} :k nil 0) gives {:k 0}, while the
;; three-argument form returns {} unchanged.
(defn assoc-if
  "Associates k with v when v is not nil; otherwise with default, when one is given."
  ([m k v]
   (if (nil? v) m (assoc m k v)))
  ([m k v default]
   (assoc m k (if (nil? v) default v))))

(defn valid-status?
  [status]
  ;; A nil status, as when the upstream never answered, gives false rather than an exception; 299
  ;; passes and 300 fails.
  (boolean (and status (<= 200 status 299))))

(defn safe-parse-int
  "The integer that s spells, or nil."
  [s]
  ;; str turns nil into the empty string, which fails to parse and so yields nil; text beyond the
  ;; int range also yields nil.
  (try
    (Integer/parseInt (str s))
    (catch NumberFormatException _ nil)))

(defn parse-input-stream
  ([stream] (parse-input-stream stream true))
  ([stream keywordize?]
   ;; with-open closes the reader once parsing ends, so a body stream can be parsed only once.
   (with-open [rdr (io/reader stream)]
     (json/parse-stream rdr keywordize?))))

(defn to-json-response
  ([body] (to-json-response body 200))
  ([body status]
   {:status status
    :headers {"Content-Type" json-content-type}
    :body (json/generate-string body)}))

(defn request-failure-case
  "A response for a failed upstream request: its status and JSON error body when it answered,
  otherwise a 500."
  [full-path {:keys [status body error]}]
  (log/warn error (i18n/trs "Request to {0} failed with status {1}" full-path status))
  ;; An upstream error body is passed through as parsed; a body that is not JSON falls back to the
  ;; generic request-failure map but keeps the upstream status.
  (to-json-response (or (when body
                          (try (parse-input-stream body true) (catch Exception _ nil)))
                        {:kind "request-failure"
                         :msg (i18n/tru "Request to {0} failed." full-path)})
                    ;; A nil status means no answer came, so the reply is a 500.
                    (or status 500)))

(defn create-schema-failure-error
  [failures msg]
  (to-json-response {:kind "schema-violation" :msg msg :details (pr-str failures)} 400))

(defn- request-token
  [request]
  ;; The X-Authentication header wins over the cookie; Ring lowercases header names, and
  ;; wrap-cookies stores each cookie as a map holding :value.
  (or (get-in request [:headers "x-authentication"])
      (get-in request [:cookies token-cookie-key :value])))

(defn json-headers-with-token
  "Headers for an upstream request made on behalf of request's caller, with its RBAC token."
  [request]
  ;; assoc-if leaves the header out when no token is found instead of sending nil.
  (assoc-if {"Content-Type" "application/json"} "X-Authentication" (request-token request)))

(defn json-headers-with-token-and-ip
  [request]
  (assoc-if (json-headers-with-token request) "X-Forwarded-For" (:remote-addr request)))

(defn build-request-options
  [headers query-params]
  {:headers headers
   :query-params (remove-nils-from-map query-params)})

(defn api-async-client-caller
  "A function (method path data-only?) that requests path under base-url. With data-only? it
  returns the parsed body, nil on failure; otherwise a JSON response."
  [base-url headers http-client]
  (fn [method path data-only?]
    ;; Deref blocks until the upstream answers; the method keyword is upper-cased, so :get is sent
    ;; as GET, with only the headers and no body or query.
    (let [full-path (str base-url path)
          response @(http/request http-client (.toUpperCase (name method)) full-path {:headers headers})
          ok? (valid-status? (:status response))]
      ;; Without data-only? a failure becomes request-failure-case's response; with it a failure
      ;; gives nil.
      (cond
        (and ok? data-only?) (parse-input-stream (:body response) true)
        data-only? nil
        ok? (to-json-response (parse-input-stream (:body response) true))
        :else (request-failure-case full-path response)))))

(defn process-data-streamed
  "A response whose body is written by (write-fn writer) as the client reads it."
  [write-fn status content-type]
  {:status status
   :headers {"Content-Type" content-type}
   :body (piped-input-stream
          (fn [out]
            ;; Closing the writer flushes it and closes the pipe, which ends the body for the
            ;; reader; write-fn runs on piped-input-stream's own thread.
            (with-open [writer (OutputStreamWriter. out "UTF-8")]
              (write-fn writer))))})

(defn write-csv
  [writer rows]
  (csv/write-csv writer rows))

(defn sanitize-csv-entry
  "Prefixes a quote to text that a spreadsheet would read as a formula."
  [entry]
  ;; The pattern needs one character after the prefix, so a lone "=" stays as is while "-5" becomes
  ;; "'-5"; non-strings pass unchanged.
  (if (and (string? entry) (re-find #"^[=+\-@\t\r]." entry))
    (str "'" entry)
    entry))

(defn generate-hash-id
  "A stable id for a node of a job: the hex SHA-1 of the job id and the node name."
  [job-id node-name]
  ;; The hashed text is job-id, a slash and node-name, e.g. "1/a", giving 40 hex digits; equal
  ;; inputs always give the same id.
  (->> (.digest (MessageDigest/getInstance "SHA-1") (.getBytes (str job-id "/" node-name) "UTF-8"))
       (map #(format "%02x" %))
       (apply str)))
