;; Stand-in for the maker's asynchronous HTTP client: requests go through the JDK's
;; java.net.http client. SSL settings are not read; the stand-in servers speak plain HTTP.
(ns puppetlabs.http.client.async
  (:require [puppetlabs.http.client.common :refer [HTTPClient]]
            [ring.util.codec :refer [form-encode]])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse
                          HttpResponse$BodyHandlers)
           (java.time Duration)))

(defn- build-request
  [method url {:keys [headers query-params body]}]
  (let [query (form-encode (into {} (remove (comp nil? val) query-params)))
        builder (HttpRequest/newBuilder (URI. (if (empty? query) url (str url "?" query))))]
    (doseq [[k v] headers]
      (.header builder (name k) (str v)))
    (.build (.method builder method (if body
                                      (HttpRequest$BodyPublishers/ofString (str body))
                                      (HttpRequest$BodyPublishers/noBody))))))

(defn create-client
  [{:keys [connect-timeout-milliseconds]}]
  (let [client (cond-> (HttpClient/newBuilder)
                 connect-timeout-milliseconds (.connectTimeout (Duration/ofMillis connect-timeout-milliseconds))
                 true (.build))]
    (reify HTTPClient
      (request [_ method url options]
        (future
          (try
            (let [^HttpResponse response (.send ^HttpClient client (build-request method url options)
                                                (HttpResponse$BodyHandlers/ofInputStream))]
              {:status (.statusCode response) :body (.body response)})
            (catch Exception e {:error e}))))
      ;; This stub's close does nothing, while the library's client shuts down its connections.
      (close [_]))))
