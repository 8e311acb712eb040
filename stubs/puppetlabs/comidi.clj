;; Stand-in for the maker's comidi routing library: only the members called here, handing the
;; routing on to compojure.
(ns puppetlabs.comidi
  (:require [compojure.core :as compojure]
            [compojure.route :as route]))

(defmacro GET [path bindings & body] `(compojure/GET ~path ~bindings ~@body))

(defmacro POST [path bindings & body] `(compojure/POST ~path ~bindings ~@body))

(def routes compojure/routes)

(def wrap-routes compojure/wrap-routes)

(def not-found route/not-found)

(def resources route/resources)

(defn context
  "Mounts routes under a path prefix; the prefix binds no parameters."
  [path & handlers]
  (compojure/context path [] (apply compojure/routes handlers)))
