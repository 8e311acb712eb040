;; Stand-in for the maker's i18n library: messages are not translated, only formatted, with
;; {0}-style placeholders filled by java.text.MessageFormat.
(ns puppetlabs.i18n.core
  (:import (java.text MessageFormat)
           (java.util Locale)))

(defn user-locale [] (Locale/getDefault))

(defn system-locale [] (Locale/getDefault))

(defn translate
  [_bundle ^Locale locale ^String msg & args]
  (.format (MessageFormat. msg locale) (to-array args)))

(defn trs [msg & args] (apply translate nil (system-locale) msg args))

(defn tru [msg & args] (apply translate nil (user-locale) msg args))
