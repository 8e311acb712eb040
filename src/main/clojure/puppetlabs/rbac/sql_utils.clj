;; Formats JDBC timestamps as ISO-8601 text in UTC.
(ns puppetlabs.rbac.sql-utils
  (:import (java.sql Timestamp)))

(defn sql-timestamp->str
  "ISO-8601 text of a SQL timestamp, e.g. 2025-01-02T03:04:05Z; nil gives nil."
  [^Timestamp ts]
  (some-> ts .toInstant str))
