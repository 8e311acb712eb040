;; Helpers shared by the RBAC pages and library calls: status checks, JSON parsing, token hashing,
;; expiry arithmetic and report wrapping.
(ns puppetlabs.rbac.utils
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.tools.logging :as log])
  (:import (java.security MessageDigest)
           (java.time Duration ZonedDateTime)
           (java.util UUID)))

(defn valid-status?
  [status]
  ;; Same rule as the console helper: nil and statuses outside 200 to 299 give false.
  (boolean (and status (<= 200 status 299))))

(defn parse-input-stream
  [stream keywordize?]
  (with-open [rdr (io/reader stream)]
    (json/parse-stream rdr keywordize?)))

(defn safe-parse-input-stream
  "As parse-input-stream, but a body that is not JSON gives nil."
  [stream keywordize?]
  (try
    (parse-input-stream stream keywordize?)
    (catch Exception e
      ;; log/debug returns nil, so that is the result for a body that fails to parse.
      (log/debug e "Could not parse body as JSON"))))

(defn minutes->seconds [minutes] (* 60 minutes))

(defn str->uuid
  "The UUID that s names, or nil when s is not a UUID."
  [s]
  (try
    ;; Text that is not a UUID and nil input both end in the catch and give nil.
    (UUID/fromString s)
    (catch Exception _ nil)))

;; Seconds per unit; a year is 365 days.
(def ^:private duration-units
  {"s" 1 "m" 60 "h" 3600 "d" 86400 "y" (* 365 86400)})

(defn- duration-string->duration
  "Parses a lifetime such as \"90s\", \"15m\", \"1h\", \"2d\" or \"1y\"; a bare number counts seconds."
  [s]
  (when s
    (let [[_ n unit] (re-matches #"(\d+)([smhdy]?)" (str s))]
      ;; An empty unit falls back to 1, so "90" is 90 seconds; "15m" gives 15 × 60 = 900 seconds.
      (Duration/ofSeconds (* (Long/parseLong n) (duration-units unit 1))))))

(defn calculate-expiration
  "Expiry of a token created at creation: the requested lifetime, or the default lifetime when
  none is requested, capped at the maximum lifetime when one is set."
  [^ZonedDateTime creation lifetime default-lifetime maximum-lifetime]
  (let [requested (duration-string->duration (or lifetime default-lifetime))
        maximum (duration-string->duration maximum-lifetime)]
    ;; Durations compare by length: a requested 2d (172800 s) against a 1d maximum (86400 s) is
    ;; positive, so expiry is creation plus one day; with no maximum the request stands.
    (.plus creation (if (and maximum (pos? (compare requested maximum)))
                      maximum
                      requested))))

(defn create-wrapped-report
  "Wraps report! so that each report carries the client IP address of request."
  [request report!]
  (fn [report]
    ;; The address goes under [:commit :ip_address], beside the report's service, object and
    ;; subject.
    (report! (assoc-in report [:commit :ip_address] (:remote-addr request)))))

(defn token->hash
  "Hex SHA-256 of a token; only this hash is stored."
  [^String token]
  (->> (.digest (MessageDigest/getInstance "SHA-256") (.getBytes token "UTF-8"))
       ;; Gives 64 hex digits, the form get-token looks up.
       (map #(format "%02x" %))
       (apply str)))
