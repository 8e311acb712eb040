;; Stand-in for the maker's HTTP client library: the client type that callers request through and
;; close. puppetlabs.http.client.async creates clients backed by the JDK's java.net.http client.
(ns puppetlabs.http.client.common
  (:refer-clojure :exclude [get]))

(defprotocol HTTPClient
  (request [client method url options]
    "Sends a request and returns a deref-able {:status :body}, the body an InputStream; a request
    that fails before any answer gives {:error exception} with no status.")
  (close [client]))

(defn get [client url options] (request client "GET" url options))

(defn post [client url options] (request client "POST" url options))

(defn put [client url options] (request client "PUT" url options))
