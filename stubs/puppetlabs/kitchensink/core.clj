;; Stand-in for the maker's kitchensink utility library: only the members called here.
(ns puppetlabs.kitchensink.core
  (:import (java.security SecureRandom)
           (java.util UUID)))

(defn mapvals
  "Applies f to every value of map m."
  [f m]
  (into {} (map (fn [[k v]] [k (f v)]) m)))

(def ^:private random (SecureRandom.))

(defn random-v7-uuid
  "A version 7 UUID: 48 bits of Unix milliseconds, then random bits with the version and variant set."
  []
  (UUID. (bit-or (bit-shift-left (System/currentTimeMillis) 16)
                 0x7000
                 (bit-and (.nextLong random) 0xfff))
         (-> (.nextLong random)
             (bit-and 0x3fffffffffffffff)
             (bit-or Long/MIN_VALUE))))
